package com.draronia.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of GIFs from Giphy: {"data":[{"images":{"fixed_height_downsampled":{...},"original":{...}}}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GiphyInfo {

    @JsonProperty("data")
    public List<GifInfo> gifList = new ArrayList<>();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GifInfo {

        @JsonProperty("images")
        public GifImages gifImages;

        /**
         * The message data of a GIF in a chat: {"fixedHeightImage":{"url","width","height"},
         * "originalImage":{"url"}}.
         */
        public JSONObject getGiphyJSON() {
            GifImage fixed = gifImages.imageFixedHeightDownsampled;
            try {
                JSONObject fixedHeightImage = new JSONObject()
                        .put("url", fixed.getUrl())
                        .put("width", fixed.getWidth())
                        .put("height", fixed.getHeight());
                JSONObject originalImage = new JSONObject().put("url", gifImages.imageOriginal.getUrl());
                return new JSONObject()
                        .put("fixedHeightImage", fixedHeightImage)
                        .put("originalImage", originalImage);
            } catch (JSONException e) {
                // put only throws for a null name or a non-finite number, neither of which occurs here
                throw new IllegalStateException(e);
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GifImages {

        @JsonProperty("fixed_height_downsampled")
        public GifImage imageFixedHeightDownsampled;

        @JsonProperty("original")
        public GifImage imageOriginal;
    }

    /**
     * Giphy sends width and height as strings, which bind to the ints here.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GifImage {

        private String url;
        private int width;
        private int height;

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
