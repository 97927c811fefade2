/*
 * Stand-in for multi-image-selector's picker screen (not served): a list of the image files on the device's
 * storage, newest first; a tap returns that file's path under "select_result".
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Walks external storage recursively for jpg, jpeg, png, gif or webp files and lists their paths
 * as plain text, newest first, with no thumbnails or camera row. Only the first preselected path
 * is checked, and a tap returns that one path and closes the screen.
 */
public class MultiImageSelectorActivity extends Activity {
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<File> images = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), images);
        Collections.sort(images, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<String> paths = new ArrayList<>();
        for (File image : images) {
            paths.add(image.getAbsolutePath());
        }
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, paths));
        ArrayList<String> origin = getIntent().getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
        if (origin != null && !origin.isEmpty() && paths.contains(origin.get(0))) {
            list.setItemChecked(paths.indexOf(origin.get(0)), true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> result = new ArrayList<>();
                result.add(images.get(position).getAbsolutePath());
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(MultiImageSelector.EXTRA_RESULT, result));
                finish();
            }
        });
        setContentView(list);
    }

    private static void collect(File dir, List<File> images) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, images);
            } else if (file.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|webp)$")) {
                images.add(file);
            }
        }
    }
}
