/*
 * Keeps download details on in-memory Material objects in step with broadcasts. A completion
 * broadcast writes the reference, location, URI and content type onto every material whose id
 * matches, and a delete broadcast clears them. The registered caller is then told to refresh. The
 * material lists are held by reference, so the objects callers already display are the ones
 * changed.
 */
package org.weltebex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.weltebex.models.Material;

public class MaterialDownloadBroadcastReceiver extends BroadcastReceiver {

    /**
     * Several lists can be watched; a material present in more than one list is updated in each.
     */
    ArrayList<ArrayList<Material>> materialsArray = new ArrayList<>();
    IDownloadBroadcastReceiver caller;

    public MaterialDownloadBroadcastReceiver(IDownloadBroadcastReceiver caller, ArrayList<Material>...materialsArray) {
        this.caller = caller;
        for (ArrayList<Material> materials : materialsArray) {
            this.materialsArray.add(materials);
        }
    }

    public void addMaterials(ArrayList<Material> materials) {
        this.materialsArray.add(materials);
    }

    Set<Material> affectedMaterials = new HashSet<>();
    
    private Collection<Material> getAffectedMaterials() {
        return affectedMaterials;
    }
    

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a caller or any lists, the broadcast is ignored entirely and no callback is
        // made.
        if (caller == null) return;
        if (materialsArray.size() == 0) {
            return;
        }
        if (intent.hasExtra("delete") && intent.getBooleanExtra("delete", false)) {
            processDownloadDelete(intent);
        } else {
            processDownloadComplete(intent); 
        }
    }
    
    private void processDownloadComplete(Intent intent) {
        ArrayList<String> materialIds = intent.getStringArrayListExtra("success_material_ids");
        ArrayList<String> locations = intent.getStringArrayListExtra("success_locations");
        ArrayList<String> uris = intent.getStringArrayListExtra("success_uris");
        long[] references = intent.getLongArrayExtra("success_references");
        ArrayList<String> contentTypes = intent.getStringArrayListExtra("success_content_types");

        // The five extras are parallel arrays indexed by i, so all must be present and at least as
        // long as success_material_ids. For ids ["a","b"] and references [10,11], material "b"
        // gets reference 11 and locations[1].
        for (int i = 0; i < materialIds.size(); i++) {
            for (ArrayList<Material> materials : materialsArray) {
                for (Material material : materials) {
                    if (materialIds.get(i) == null || !materialIds.get(i).equals(material.getId())) continue;
                    material.setDownloadReference(references[i]);
                    material.setDownloadLocation(locations.get(i));
                    material.setDownloadUri(uris.get(i));
                    material.setDownloadContentType(contentTypes.get(i));
                    
                    if (!affectedMaterials.contains(material)) {
                        affectedMaterials.add(material);
                    }
                }
            }
        }

        // Called once per broadcast, even when no id matched.
        caller.onDownloadComplete();
    }

    private void processDownloadDelete(Intent intent) {
        String materialId = intent.getStringExtra("material_id");

        for (ArrayList<Material> materials : materialsArray) {
            for (Material material : materials) {
                if (materialId == null || !materialId.equals(material.getId())) continue;
                // -1 marks no download. A missing material_id matches nothing, but the caller is
                // still notified.
                material.setDownloadReference(-1L);
                material.setDownloadLocation(null);
                material.setDownloadUri(null);
                material.setDownloadContentType(null);
            }
        }
        
        caller.onDownloadDelete();
    }
}
