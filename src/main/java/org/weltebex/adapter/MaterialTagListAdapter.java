/*
 * Reuses MaterialListAdapter's rows and download actions as they are, setting the row layout field
 * to list_material after the parent constructor runs.
 */
package org.weltebex.adapter;

import android.content.Context;

import java.util.ArrayList;

import org.weltebex.weltebex.R;
import org.weltebex.models.Material;

public class MaterialTagListAdapter extends MaterialListAdapter {

    public MaterialTagListAdapter(Context context, ArrayList<Material> materials, int courseId) {
        super(context, materials, courseId);
        this.viewResourceId = R.layout.list_material;
    }
}
