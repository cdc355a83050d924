/*
 * Stand-in for the app's web API, which can't be had: stored files by resource id (profile
 * pictures, institution logos, later uploads), as API_ENDPOINT + "resource/<id>[/thumb]" and
 * CONTENT_MEDIA_ENDPOINT + "<id>/download". No sign-in: the app's image loader sends no apiKey.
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
    }

    /** The stored bytes; thumbnails are the same bytes (the app scales them itself). */
    Reply file(Request r) {
        byte[] data = state.file(r.var("id"));
        if (data == null) throw new Reply.Fail(404, "No file " + r.var("id"));
        return Reply.bytes(data, State.typeOf(data));
    }
}
