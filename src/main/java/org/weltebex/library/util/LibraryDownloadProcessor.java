/*
 * Imports an unpacked library folder into the database. processLibraryFiles checks the folder and
 * main.json, then parseLibraryItem recurses depth-first from the start file through each item's
 * sequences, reading every child from a file named by its type and id. Every path built from file
 * content goes through isInsideDirectory before it is read or copied. The start item acts only as
 * a container: its children are attached straight to the milestone, and it is never saved itself.
 * The milestone row is updated last, after all items are stored.
 */
package org.weltebex.library.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.weltebex.db.WeltebexLibraryDatabaseHelper;
import org.weltebex.library.models.LibraryItem;
import org.weltebex.util.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports an unpacked library folder. It reads main.json, walks the item tree from the start file
 * named there, saves each item through WeltebexLibraryDatabaseHelper, and copies images and
 * thumbnails flat into the app's internal files directory.
 */
public class LibraryDownloadProcessor {
    /**
     * Returns false for a missing folder, a main.json without StartFileName, a start file outside
     * the folder, or any exception, which is logged. Items saved before a later exception stay
     * saved, even though false is returned.
     */
    public static boolean processLibraryFiles(Context context, String libraryPath, String milestoneId, String productId) {
        try {
            File libraryDir = new File(libraryPath);
            if (!libraryDir.isDirectory()) {
                return false;
            }

            // A missing main.json yields no content, so the JSONObject constructor throws and the
            // catch returns false.
            String mainJsonContent = getJsonContent(libraryPath + "/main.json");
            JSONObject mainJsonObject = new JSONObject(mainJsonContent);
            if (!mainJsonObject.has("StartFileName")) {
                return false;
            }

            String startFileName = mainJsonObject.getString("StartFileName");
            // StartFileName comes from the file, so a value such as ../x.json must resolve inside
            // the folder before it is read.
            if (!isInsideDirectory(libraryDir, new File(libraryPath + "/" + startFileName))) {
                return false;
            }
            String startFileJsonContent = getJsonContent(libraryPath + "/" + startFileName);
            // Fails on a malformed start file before anything is stored
            new JSONObject(startFileJsonContent);

            // The flag true marks the root. Its children are parented to the milestone and the
            // root itself is not saved. The result is the last child's result, which is true when
            // that child is a Question or its own last child returned true. A non-numeric
            // productId throws while the arguments are built, before anything is stored.
            boolean responseAvailable = parseLibraryItem(
                    context,
                    startFileJsonContent,
                    Integer.valueOf(productId),
                    null,
                    null,
                    "milestone",
                    milestoneId,
                    libraryPath,
                    true,
                    0
            );

            // Example: a start file Start.json looks for Start_Thumbnail.png beside it, and the
            // copy keeps that name.
            String thumbnailFileName = startFileName.replace(".json", "_Thumbnail.png");
            File thumbnailFile = new File(libraryPath + "/" + thumbnailFileName);
            // Stays null when the thumbnail is absent, lies outside the folder or fails to copy,
            // and null is then what the milestone receives.
            String thumbnailFileLocation = null;
            if (thumbnailFile.exists() && isInsideDirectory(libraryDir, thumbnailFile)) {
                File internalDir = context.getFilesDir();
                thumbnailFileLocation = copyResourceFile(thumbnailFile, internalDir, thumbnailFileName);
            }

            // Runs only after every item is saved. A non-numeric milestoneId throws here, so the
            // method returns false with the items already stored.
            WeltebexLibraryDatabaseHelper.updateMilestoneThumbnailAndResponse(
                    Integer.valueOf(milestoneId),
                    thumbnailFileLocation,
                    responseAvailable
            );

            return true;
        } catch (Exception e) {
            Log.e("Library", e.getMessage());
            return false;
        }
    }

    /**
     * Reads line by line and joins the lines with no separator; whitespace between JSON tokens
     * carries no meaning. Any failure is logged and whatever was read so far is returned, so a
     * missing file gives empty content that the JSON parsers reject.
     */
    private static String getJsonContent(String path) {
        StringBuilder returnString = new StringBuilder();
        FileInputStream inputStream = null;
        BufferedReader reader = null;
        try {
            inputStream = new FileInputStream(path);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = reader.readLine()) != null) {
                returnString.append(line);
            }
            reader.close();
            inputStream.close();
        } catch (Exception e) {
            Log.e("Test", e.getMessage());
        }
        return returnString.toString();
    }

    /**
     * Canonical paths resolve .. and symbolic links before the comparison. Appending the separator
     * stops a sibling such as /data/lib2/a from matching /data/lib, and it makes the directory
     * itself count as outside. Example: /data/lib with /data/lib/../x.json resolves to
     * /data/x.json, which lacks the prefix /data/lib/, so the result is false. An IOException also
     * gives false.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String directoryPath = directory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Overwrites any existing file of the same name. Files from every library share one flat
     * directory, so equal names replace each other. Returns the copy's path, or null when the copy
     * failed.
     */
    private static String copyResourceFile(File sourceFile, File destinationDir, String destinationFileName) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        File destinationFile = null;
        try {
            // If the directory cannot be made, opening the output stream throws and null is
            // returned.
            if (!destinationDir.exists()) {
                destinationDir.mkdirs();
            }

            destinationFile = new File(destinationDir, destinationFileName);
            // The name may come from item JSON, so a name containing .. must still land inside the
            // destination directory.
            if (!isInsideDirectory(destinationDir, destinationFile)) {
                return null;
            }
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(destinationFile);

            byte[] buffer = new byte[4096];
            int length;
            // read returns -1 at end of stream and never returns 0 for a 4096-byte buffer, so the
            // loop ends only at the end of the source.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            // The path is returned before the finally block closes both streams.
            return destinationFile.getAbsolutePath();
        } catch (Exception e) {
            // A non-null output stream means the destination was already created or truncated, so
            // the partial copy is removed before null is returned.
            if (outputStream != null) {
                destinationFile.delete();
            }
        } finally {
            // Errors while closing are ignored, so they never change the returned value.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Saves one item and, recursively, every item listed under its sequences, then returns its
     * response flag. Malformed content returns false, and nothing is saved for this item or
     * anything below it. A JSONException from the sequence structure, such as a non-array under
     * items or a child without id, propagates to the caller. sequence is the item's 1-based
     * position among its siblings, and 0 for the root.
     */
    private static boolean parseLibraryItem(Context context, String jsonContent, int productId, String previousSiblingId, String nextSiblingId,
                                            String parentType, String parentId, String libraryFolderPath, boolean isResponseCheckRequired,
                                            int sequence) throws JSONException {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonContent);
        } catch (Exception e) {
            return false;
        }

        LibraryItem item = LibraryItem.parseFromJson(jsonObject, nextSiblingId, previousSiblingId, productId, parentType, parentId);
        item.setItemJson(jsonContent);

        // The file name comes from external_link_params.Image-Filename. When that is missing,
        // unreadable or empty, the name is built from the id: id 42 gives Image_42_Image.PNG.
        if ("Image".equals(item.getItemContentType())) {
            String imageFileName = null;
            if (jsonObject.has("external_link_params")) {
                JSONObject externalLinkParams = null;
                try {
                    externalLinkParams = jsonObject.getJSONObject("external_link_params");
                    if (externalLinkParams.has("Image-Filename")) {
                        imageFileName = externalLinkParams.getString("Image-Filename");
                    }
                } catch (Exception e) {
                }
            }

            if (StringUtil.isEmpty(imageFileName)) {
                imageFileName = "Image_" + item.getId() + "_Image.PNG";
            }

            File imageFile = new File(libraryFolderPath + "/" + imageFileName);
            String imageFileLocation = null;
            if (imageFile.exists() && isInsideDirectory(new File(libraryFolderPath), imageFile)) {
                File internalDir = context.getFilesDir();
                imageFileLocation = copyResourceFile(imageFile, internalDir, imageFileName);
            }
            // Stored even when null, which records that no file was copied.
            item.getProperties().put("image_file_location", imageFileLocation);
        }

        boolean responseAvailable = false;
        // Children are read only when sequences and its items are both JSON objects. Anything else
        // leaves the item a leaf with responseAvailable false.
        if (jsonObject.has("sequences") && jsonObject.get("sequences") instanceof JSONObject &&
                jsonObject.getJSONObject("sequences").has("items") && jsonObject.getJSONObject("sequences").get("items") instanceof JSONObject) {

            Iterator<String> sequences = jsonObject.getJSONObject("sequences").getJSONObject("items").keys();

            while (sequences.hasNext()) {
                String sequenceKey = sequences.next();

                JSONArray children = jsonObject.getJSONObject("sequences").getJSONObject("items").getJSONArray(sequenceKey);
                int totalChildren = 0;
                // Sibling links reset for each sequence key, so the first child of every list has
                // no previous sibling.
                String previousSiblingIdLocal = null;
                for (int i = 0; i < children.length(); i++) {
                    JSONObject child = children.getJSONObject(i);
                    String nextSiblingIdLocal = null;
                    // totalChildren is this child's 1-based position, passed on as its sequence,
                    // and after the loop it equals the list length. Example: for [a, b, c], b gets
                    // sequence 2, previous a and next c.
                    totalChildren = i + 1;
                    if (children.length() > totalChildren) {
                        nextSiblingIdLocal = children.getJSONObject(totalChildren).getString("id");
                    }
                    // Example: a child with content_item_type Question and id 7 is read from
                    // Question_7.json.
                    String childJsonFileName = child.getString("content_item_type") + "_" + child.getString("id") + ".json";

                    // A name that escapes the folder leaves the content empty, so that child
                    // parses as malformed, is not saved and yields false.
                    String childJsonContent = "";
                    if (isInsideDirectory(new File(libraryFolderPath), new File(libraryFolderPath + "/" + childJsonFileName))) {
                        childJsonContent = getJsonContent(libraryFolderPath + "/" + childJsonFileName);
                    }
                    // Children of the root attach to the milestone; deeper children attach to the
                    // current item by its type and id.
                    if (isResponseCheckRequired) {
                        // Each child's result replaces the previous one, so after the loops
                        // responseAvailable holds the result of the last child parsed.
                        responseAvailable = parseLibraryItem(context, childJsonContent, productId, previousSiblingIdLocal, nextSiblingIdLocal, "milestone",
                                parentId, libraryFolderPath, false, totalChildren);
                    } else {
                        responseAvailable = parseLibraryItem(context, childJsonContent, productId, previousSiblingIdLocal, nextSiblingIdLocal, item.getItemType(),
                                item.getId(), libraryFolderPath, false, totalChildren);
                    }
                    previousSiblingIdLocal = child.getString("id");
                }
                // With several sequence keys, each put replaces the previous value, so the count
                // of the last key iterated remains. An empty list stores 0.
                item.getProperties().put("total_children", String.valueOf(totalChildren));
            }
        }

        // The root returns here unsaved and skips the Question, Section and save steps below.
        if (isResponseCheckRequired) {
            return responseAvailable;
        }
        List<LibraryItem> itemsToInsert = new ArrayList<LibraryItem>();

        // A Question always reports a response, whatever its children returned.
        if ("Question".equals(item.getItemType())) {
            responseAvailable = true;
        }

        //Check the Present as implementation for Section.
        if ("Section".equals(item.getItemType())) {
            // Example: section id 5 looks for Section_5_Thumbnail.png. The thumbnail entry is
            // stored as null when the file is absent or not copied.
            String thumnailFileName = "Section_" + item.getId() + "_Thumbnail.png";
            File thumbNailFile = new File(libraryFolderPath + "/" + thumnailFileName);
            String thumbNailFileLocation = null;
            if (thumbNailFile.exists() && isInsideDirectory(new File(libraryFolderPath), thumbNailFile)) {
                File internalDir = context.getFilesDir();
                thumbNailFileLocation = copyResourceFile(thumbNailFile, internalDir, thumnailFileName);
            }

            item.getProperties().put("thumbnail", thumbNailFileLocation);

            Object presentAs = item.getProperties().get("present_as");
            // An Exam section gets two extra Report items: a sibling with the id suffix -results,
            // placed right after the section, and a child of that sibling with the suffix
            // -resultschild.
            if ("Exam".equals(presentAs)) {
                String resultsSectionName = item.getProperties().get("results_section_name");
                if (StringUtil.isEmpty(resultsSectionName)) {
                    resultsSectionName = "Your Results";
                }

                LibraryItem resultsItem = new LibraryItem();
                resultsItem.setParentId(item.getParentId());
                resultsItem.setParentType(item.getParentType());
                resultsItem.setId(item.getId() + "-results");
                resultsItem.setProductId(item.getProductId());
                resultsItem.setItemName(resultsSectionName);
                resultsItem.setItemType("Report");
                resultsItem.getProperties().put("original_type", item.getItemType());
                resultsItem.getProperties().put("original_id", item.getId());
                resultsItem.getProperties().put("present_as", "Exam");
                // Links the results item into the sibling chain. With siblings A, S, B, it takes S
                // as previous and B as next, and S's next is changed to it below.
                resultsItem.setNextSiblingId(item.getNextSiblingId());
                resultsItem.setPreviousSiblingId(item.getId());

                // When set, this becomes the results item's thumbnail entry, leaving null if the
                // named file is absent.
                if (!StringUtil.isEmpty(item.getProperties().get("results_thumbnail_filename"))) {
                    String resultsThumbnailFileName = item.getProperties().get("results_thumbnail_filename");
                    String resultsThumbNailFileLocation = null;
                    File resultsThumbNailFile = new File(libraryFolderPath + "/" + resultsThumbnailFileName);
                    if (resultsThumbNailFile.exists() && isInsideDirectory(new File(libraryFolderPath), resultsThumbNailFile)) {
                        File internalDir = context.getFilesDir();
                        resultsThumbNailFileLocation = copyResourceFile(resultsThumbNailFile, internalDir, resultsThumbnailFileName);
                    }
                    resultsItem.getProperties().put("thumbnail", resultsThumbNailFileLocation);
                }

                itemsToInsert.add(resultsItem);

                // Must come after the read of item.getNextSiblingId above, which captured the old
                // next sibling.
                item.setNextSiblingId(resultsItem.getId());

                LibraryItem overAllReportItem = new LibraryItem();
                overAllReportItem.setProductId(item.getProductId());
                overAllReportItem.setParentId(resultsItem.getId());
                overAllReportItem.setParentType(resultsItem.getItemType());
                overAllReportItem.setId(item.getId() + "-resultschild");
                overAllReportItem.setItemType("Report");
                overAllReportItem.getProperties().put("original_type", item.getItemType());
                overAllReportItem.getProperties().put("original_id", item.getId());
                itemsToInsert.add(overAllReportItem);
            }
        }

        item.getProperties().put("submit", responseAvailable ? "true" : "false");
        item.getProperties().put("sequence", String.valueOf(sequence));

        // Children were already saved during the recursion, so each item is written after its
        // whole subtree, and the extra Exam items follow their section.
        WeltebexLibraryDatabaseHelper.saveLibraryItem(item);
        for (LibraryItem temp : itemsToInsert) {
            WeltebexLibraryDatabaseHelper.saveLibraryItem(temp);
        }
        return responseAvailable;
    }
}
