package com.test.user.models;

import java.util.List;

/**
 * Reply of GOOGLE_PLACE_PICKER (place autocomplete): the places matching the typed text.
 */
public class ModelGooglePlacePicker {

    private List<PredictionsBean> predictions;

    public List<PredictionsBean> getPredictions() {
        return predictions;
    }

    public static class PredictionsBean {

        private String description;
        private String place_id;

        public String getDescription() {
            return description;
        }

        public String getPlace_id() {
            return place_id;
        }
    }
}
