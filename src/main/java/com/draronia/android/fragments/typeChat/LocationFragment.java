/*
 * Lets the user pick a point on a Google map and sends it to the host activity with a map snapshot
 * and a looked-up address. Once the map is ready, it asks for location permissions and centres on
 * the device's last known position. Any map tap re-centres the same way. Each centring draws one
 * marker, built from the user's avatar or initials, and records the point in
 * selectedLat/selectedLon. Pressing send snapshots the map, fetches an address for the recorded
 * point, saves the snapshot to a file in the background and passes the file, coordinates and
 * address to OnSendLocation.
 */
package com.draronia.android.fragments.typeChat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.database.models.GlobalMe;
import com.draronia.android.dialogs.ErrorDialog;
import com.draronia.android.extendables.BaseActivity;
import com.draronia.android.files.LocalFilesManagement;
import com.draronia.android.models.Photo;
import com.draronia.android.networking.api.LocationSpice;
import com.draronia.android.networking.spice.CustomSpiceListener;
import com.draronia.android.utils.CustomAnimationUtils;
import com.draronia.android.utils.GPSTracker;
import com.draronia.android.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class LocationFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {
    /**
     * Used both when asking for location permissions and to recognise the answer in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 562;
    SupportMapFragment supportMapFragment;
    GoogleMap map;
    Button btSendLocation;
    FrameLayout flMapView;
    CameraPosition cameraPosition;
    RelativeLayout rlLoading;
    ImageView ivLoading;
    RelativeLayout customMarker;
    ImageView imgAvatar;
    /**
     * Point of the last marker placed by addMarker; getAddress and sendLocation read it. Both stay
     * 0 until a marker has been added.
     */
    double selectedLat = 0, selectedLon = 0;


    /**
     * Host activity, cast in onAttach and cleared in onDetach, so it is null-checked before use
     * after the background save.
     */
    OnSendLocation listenerSendLocation;
    View rootView;

    /**
     * Callback the host activity must implement. It receives the saved snapshot as a Photo, the
     * marker's coordinates and the address, which is null when the lookup failed.
     */
    public interface OnSendLocation {
        void sendLocationClicked(Photo photo, double latitude, double longitude, String address);
    }

    public LocationFragment() {
        // Required empty public constructor
    }

    public static LocationFragment newInstance() {
        return new LocationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_location, container, false);
        flMapView = (FrameLayout) rootView.findViewById(R.id.fl_map);
        rlLoading = (RelativeLayout) rootView.findViewById(R.id.rl_send_photo_progress);
        ivLoading = (ImageView) rootView.findViewById(R.id.img_loading);


        customMarker = (RelativeLayout) rootView.findViewById(R.id.customMarker);
        imgAvatar = (ImageView) rootView.findViewById(R.id.img_avatar);


        // A map fragment already held by the child manager, as after recreation, is reused; only
        // when none exists is a new one created and put into fl_map.
        supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fl_map);
        if (supportMapFragment == null) {
            supportMapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.fl_map, supportMapFragment).commit();
        }
        // Without usable Play Services the map is never requested, so onMapReady does not run and
        // map stays null.
        if (checkPlayServices()) {
            supportMapFragment.getMapAsync(this);
        }
        btSendLocation = (Button) rootView.findViewById(R.id.tv_send_location);
        btSendLocation.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Tools.trackScreen("InChat - Location");
        try {
            // Fails on attach when the host activity does not implement OnSendLocation, instead of
            // later when a location is sent.
            listenerSendLocation = (OnSendLocation) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnSendLocation");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        supportMapFragment = null;
        listenerSendLocation = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters locListener from the network and GPS updates that handleMyLocation may have
        // requested; the listener itself ignores every callback.
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locListener);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Each tap re-centres the camera on the tapped point and replaces the marker there.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                showLocation(latLng.latitude, latLng.longitude);
            }
        });

        // The location lookup waits for the map, because handleMyLocation enables this map's
        // my-location layer and moves its camera.
        handleMarshmallowPermissions();
    }


    /**
     * Returns true only when Play Services report SUCCESS. Otherwise it shows the library's
     * resolution dialog for a recoverable error, or a toast, and returns false.
     */
    private boolean checkPlayServices() {
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 0).show();
            } else {
                Toast.makeText(getContext(), "This device is not supported.", Toast.LENGTH_LONG).show();
            }
            return false;
        }


        return true;
    }

    /**
     * On API 23 and above, requests only the location permissions that are still denied. If both
     * are already granted, or on older APIs where install-time grants apply, it goes straight to
     * handleMyLocation. The answer to a request arrives in onRequestPermissionsResult.
     */
    private void handleMarshmallowPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
                    permissionsList.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
                if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED)
                    permissionsList.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
                if (!permissionsList.isEmpty()) {
                    ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(new String[permissionsList.size()]),
                            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                } else {
                    handleMyLocation();
                }
            }
        } else {
            handleMyLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // allIn starts true, so an empty grantResults array also reaches handleMyLocation, whose
        // own permission check then returns early if nothing was granted.
        boolean allIn = true;
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) allIn = false;
                }
                // One denied permission means no automatic centring; the user can still place the
                // marker by tapping the map.
                if (allIn) handleMyLocation();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * When zoomed out below 7 the camera goes to zoom 15 on the point; otherwise the current zoom
     * is kept. For example, from zoom 4 it goes to 15, and from zoom 12 it stays at 12.
     */
    private void showLocation(double latitude, double longitude) {
        if (map.getCameraPosition().zoom < 7.0f)
            cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(15).build();
        else
            cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(map.getCameraPosition().zoom).build();

        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        showMarker(latitude, longitude);
    }

    /**
     * Ignores every update. It exists so requestLocationUpdates has a listener and onDestroyView
     * can unregister it.
     */
    LocationListener locListener = new LocationListener() {
        public void onLocationChanged(Location location) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };


    /**
     * Needs fine or coarse permission. It reads the network provider's last fix first, the GPS
     * provider's only if that gave none, and then asks GPSTracker as well.
     */
    private void handleMyLocation() {
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Neither location permission is granted
            return;
        }
        map.setMyLocationEnabled(true);
        // 0 means no fix here, so a position with either coordinate exactly 0 is not shown.
        double lat = 0, lng = 0;
        try {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Location location = null;
            if (isNetworkEnabled) {
                // Updates are registered before the last known fix is read. The arguments are
                // minimum time in ms and distance in metres: 100 ms and 10 m here, and 0 and 0 for
                // GPS below.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 10, locListener);
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    lat = location.getLatitude();
                    lng = location.getLongitude();
                }
            }

            if (isGPSEnabled && location == null) {

                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    lat = location.getLatitude();
                    lng = location.getLongitude();
                }
            }
            if (lat != 0 && lng != 0) {

                showLocation(lat, lng);
            }
        } catch (Exception e) {
            // Any failure from the LocationManager is only logged; the GPSTracker step below still
            // runs.
            e.printStackTrace();
        }


        // Runs whatever happened above. When GPSTracker has a non-zero fix, its showLocation call
        // comes last and so decides the final camera position and marker.
        GPSTracker gpsTracker = new GPSTracker(getContext());
        if (gpsTracker.getLatitude() != 0 && gpsTracker.getLongitude() != 0) {
            showLocation(gpsTracker.getLatitude(), gpsTracker.getLongitude());
        }
    }

    /**
     * Chooses the marker face: the web photo URL first, then the local photo, otherwise initials.
     * The image loads asynchronously into imgAvatar inside customMarker, and the marker is added
     * only from the load callbacks, so the point is recorded once loading ends.
     */
    private void showMarker(final double latitude, final double longitude) {

        if (!TextUtils.isEmpty(GlobalMe.getMe().getWebPhotoUrl())) {
            final ImageLoadingListener imgLoadingListener = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Hides the failed avatar so the initials layout is what gets rendered into
                    // the marker.
                    imgAvatar.setVisibility(View.GONE);
                    setInitialsMarker(latitude, longitude, customMarker);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    addMarker(latitude, longitude, customMarker);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    imgAvatar.setVisibility(View.GONE);
                    setInitialsMarker(latitude, longitude, customMarker);
                }
            };
            ImageLoader.getInstance().displayImage(GlobalMe.getMe().getWebPhotoUrl(), imgAvatar, imgLoadingListener);
        } else if (!TextUtils.isEmpty(GlobalMe.getMe().getUserPhotoRawPath())) {
            ImageLoader.getInstance().displayImage(GlobalMe.getMe().getUserPhotoFilePath(), imgAvatar, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    imgAvatar.setVisibility(View.GONE);
                    setInitialsMarker(latitude, longitude, customMarker);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    addMarker(latitude, longitude, customMarker);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    imgAvatar.setVisibility(View.GONE);
                    setInitialsMarker(latitude, longitude, customMarker);
                }
            });
        } else {
            imgAvatar.setVisibility(View.GONE);
            setInitialsMarker(latitude, longitude, customMarker);
        }

    }

    /**
     * Fills the letter layout inside the marker view with the user's initials before the view is
     * rendered into the marker icon.
     */
    private void setInitialsMarker(double latitude, double longitude, View v) {
        RelativeLayout rlInitials = (RelativeLayout) v.findViewById(R.id.letter_layout);
        TextView tvInitials = (TextView) v.findViewById(R.id.user_initials);

        rlInitials.setVisibility(View.VISIBLE);
        tvInitials.setText(Tools.getInitials(GlobalMe.getMe().getName()));
        addMarker(latitude, longitude, v);
    }


    /**
     * Records the point for sending, and map.clear removes any earlier marker so only one is
     * shown. The send button fades in over 500 ms the first time a marker appears; it is made
     * visible at the start of the animation so the fade can be seen.
     */
    private void addMarker(double latitude, double longitude, View v) {
        selectedLat = latitude;
        selectedLon = longitude;
        map.clear();
        map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromBitmap(createBitmapFromView(v))));
        if (btSendLocation.getVisibility() != View.VISIBLE)
            CustomAnimationUtils.fadeIn(btSendLocation, 500, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    btSendLocation.setVisibility(View.VISIBLE);
                }
            });
    }

    /**
     * Renders the view into a square ARGB bitmap 30 dp on a side, so at density 3.0 it is 90 px.
     * If resolving the size throws, for example with no activity attached, 40 px is used. The view
     * is drawn as currently laid out.
     */
    public Bitmap createBitmapFromView(View view) {
        int size = 40;
        try {
            size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics());

        } catch (Exception e) {
            e.printStackTrace();
        }
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        view.draw(canvas);
        return b;
    }

    @Override
    public void onClick(View v) {
        // The loading overlay shows first. The snapshot is asynchronous, and its callback starts
        // the address lookup, which then leads to sendLocation.
        switch (v.getId()) {
            case R.id.tv_send_location:
                startLoading();
                map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(final Bitmap bitmap) {
                        getAddress(bitmap);
                    }
                });
                ZiptApp.tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Chat")
                        .setAction("Send Location")
                        .build());
                break;
        }
    }

    private void getAddress(final Bitmap bitmap) {
        // With no activity there is no spice manager, so the send stops here.
        if (getActivity() == null) return;
        // Looks up the last marker's point, not the camera centre.
        LocationSpice.GetAddress request = new LocationSpice.GetAddress(selectedLat, selectedLon, getContext());
        ((BaseActivity) getActivity()).getSpiceManager().execute(request, new CustomSpiceListener<String>(getActivity(), false) {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                // A failed lookup is not fatal: the location is still sent, with a null address.
                sendLocation(bitmap, null);
            }

            @Override
            public void onRequestSuccess(String result) {
                super.onRequestSuccess(result);
                sendLocation(bitmap, result);
            }
        });

    }

    /**
     * Saves the snapshot file on a background thread. Then, on the main thread, it hides the
     * overlay and either builds an error dialog when no path came back or passes the Photo, point
     * and address to the host.
     */
    private void sendLocation(final Bitmap bitmap, final String address) {
        new AsyncTask<Void, Void, Void>() {
            String filePath;

            @Override
            protected Void doInBackground(Void... params) {
                filePath = LocalFilesManagement.saveLocationPhoto(bitmap);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                stopLoading();
                if (TextUtils.isEmpty(filePath)) {
                    final ErrorDialog dialog = ErrorDialog.getInstance(ErrorDialog.DialogMode.ONE_BTN, null, getString(R.string.something_went_wrong), getString(R.string.e_location_image_error));
                    dialog.setButtonRightText(getString(R.string.keyOk));
                    dialog.setButtonRightListener(new ErrorDialog.ButtonRightListener() {
                        @Override
                        public void onRightBtnClick() {
                            dialog.dismiss();
                        }
                    });
                } else {
                    // The listener is null if the fragment was detached during the save; the
                    // result is then dropped.
                    if (listenerSendLocation != null) {
                        listenerSendLocation.sendLocationClicked(new Photo(filePath), selectedLat, selectedLon, address);
                    }
                }
            }
        }.execute();
    }


    /**
     * The overlay fades in over 250 ms, and the loading icon keeps spinning until stopLoading
     * clears it.
     */
    private void startLoading() {
        CustomAnimationUtils.fadeIn(rlLoading, 250, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                rlLoading.setVisibility(View.VISIBLE);
            }
        });
        Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_infinite);
        ivLoading.startAnimation(rotation);
    }

    /**
     * The overlay is hidden and the spin stopped only when the 250 ms fade-out ends, so the
     * overlay stays until it has fully faded.
     */
    private void stopLoading() {
        CustomAnimationUtils.fadeOut(rlLoading, 250, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rlLoading.setVisibility(View.INVISIBLE);
                ivLoading.clearAnimation();
            }
        });
    }


}
