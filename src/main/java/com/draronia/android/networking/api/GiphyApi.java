/*
 * Two requests, trending and search, share getGifs. getGifs appends the key, page size and offset
 * to a prepared Uri.Builder and binds the JSON reply to GiphyInfo. Paging is left to the caller
 * through offset: limit 25 with offset 50 asks for items 51 to 75.
 */
package com.draronia.android.networking.api;

import android.net.Uri;

import com.draronia.android.models.GiphyInfo;
import com.draronia.android.networking.spice.CustomSpiceRequest;
import com.draronia.android.utils.Tools;

import java.net.URI;

/**
 * Pages of GIFs from Giphy: limit GIFs starting at offset, trending or matching a search.
 */
public class GiphyApi {

    private static GiphyInfo getGifs(CustomSpiceRequest<GiphyInfo> request, Uri.Builder url, int limit, int offset) throws Exception {
        // appendQueryParameter encodes each value, and it changes the builder passed in, so each
        // request passes a newly parsed builder.
        String finalUrl = url.appendQueryParameter("api_key", "YOUR_GIPHY_API_KEY")
                .appendQueryParameter("limit", String.valueOf(limit))
                .appendQueryParameter("offset", String.valueOf(offset))
                .build().toString();
        return request.getRestTemplate().getForObject(new URI(Tools.backend(finalUrl)), GiphyInfo.class);
    }

    public static class getGifsTrending extends CustomSpiceRequest<GiphyInfo> {

        private int limit;
        private int offset;

        public getGifsTrending(int limit, int offset) {
            super(GiphyInfo.class);
            this.limit = limit;
            this.offset = offset;
        }

        @Override
        public GiphyInfo loadDataFromNetwork() throws Exception {
            return getGifs(this, Uri.parse("https://api.giphy.com/v1/gifs/trending").buildUpon(), limit, offset);
        }
    }

    public static class getGifsSearch extends CustomSpiceRequest<GiphyInfo> {

        private int limit;
        private int offset;
        private String query;

        public getGifsSearch(int limit, int offset, String query) {
            super(GiphyInfo.class);
            this.limit = limit;
            this.offset = offset;
            this.query = query;
        }

        @Override
        public GiphyInfo loadDataFromNetwork() throws Exception {
            // q is appended before getGifs adds the rest, so the query reads q, api_key, limit,
            // offset in that order. The search text may contain spaces, since the builder encodes
            // it.
            return getGifs(this, Uri.parse("https://api.giphy.com/v1/gifs/search").buildUpon()
                    .appendQueryParameter("q", query), limit, offset);
        }
    }
}
