/*
 * Stand-in for multi-image-selector (not served): the builder that PersonActivity calls. It starts
 * MultiImageSelectorActivity, which lists the image files on the device and returns the chosen paths under
 * "select_result". There is no camera here, so showCamera is taken and has no row to show.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class MultiImageSelector {
    public static final String EXTRA_RESULT = "select_result";

    private ArrayList<String> origin = new ArrayList<>();

    public static MultiImageSelector create(Context context) {
        return new MultiImageSelector();
    }

    public MultiImageSelector showCamera(boolean show) {
        return this;
    }

    /** One image is chosen: a tap on it returns it. */
    public MultiImageSelector single() {
        return this;
    }

    /** The paths chosen before, shown checked. */
    public MultiImageSelector origin(ArrayList<String> images) {
        origin = images;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, origin);
        activity.startActivityForResult(intent, requestCode);
    }
}
