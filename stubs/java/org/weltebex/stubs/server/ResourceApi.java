/*
 * Stand-in for the app's web API, which can't be had: stored files by resource id (profile
 * pictures, institution logos, later uploads), as API_ENDPOINT + "resource/<id>[/thumb]" and
 * CONTENT_MEDIA_ENDPOINT + "<id>/download". No sign-in: the app's image loader sends no apiKey.
 * Uploads (POST resource/<id>, multipart) store the file part under a material's or submission's id.
 */
package org.weltebex.stubs.server;

public final class ResourceApi {

    private final State state;

    public ResourceApi(State state) {
        this.state = state;
    }

    public void register(ApiServer s) {
        s.on("GET", ApiServer.API + "resource/{id}", this::file);
        s.on("GET", ApiServer.API + "resource/{id}/thumb", this::file);
        s.on("GET", ApiServer.MEDIA + "{id}/download", this::file);
        s.on("POST", ApiServer.API + "resource/{id}", this::upload);
    }

    /** Stores the multipart file part under the id of a material's or a submission's file. */
    Reply upload(Request r) {
        String id = r.var("id");
        boolean awaited = false;
        for (com.google.gson.JsonElement e : state.list("materials")) {
            awaited |= id.equals(MaterialsApi.fileKey(State.str(e.getAsJsonObject(), "id")));
        }
        for (com.google.gson.JsonElement e : state.list("submissions")) {
            awaited |= id.equals(State.str(e.getAsJsonObject(), "resource_id"));
        }
        if (!awaited) throw new Reply.Fail(404, "No material or submission has the resource id " + id);
        byte[] data = r.filePart();
        if (data == null) throw Reply.bad("No file");
        state.putFile(r.var("id"), data);
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("id", r.var("id"));
        return Reply.json(o);
    }

    /** The stored bytes; thumbnails are the same bytes (the app scales them itself). */
    Reply file(Request r) {
        byte[] data = state.file(r.var("id"));
        if (data == null) throw new Reply.Fail(404, "No file " + r.var("id"));
        return Reply.bytes(data, State.typeOf(data));
    }
}
