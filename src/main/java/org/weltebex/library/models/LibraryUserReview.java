package org.weltebex.library.models;

import java.util.Date;

/**
 * A user's review of a library product: who wrote it, when, a rating carried as text (parsed with
 * Float.parseFloat, e.g. "4" or "3.5", on a five-star scale) and a title and body.
 */
public class LibraryUserReview {

    private final int id;
    private final String reviewerName;
    private final String reviewerId;
    private final String rating;
    private final String reviewTitle;
    private final String reviewBody;
    private final Date reviewedDate;

    public LibraryUserReview(int id, String reviewerName, String reviewerId, String rating,
                             String reviewTitle, String reviewBody, Date reviewedDate) {
        this.id = id;
        this.reviewerName = reviewerName;
        this.reviewerId = reviewerId;
        this.rating = rating;
        this.reviewTitle = reviewTitle;
        this.reviewBody = reviewBody;
        this.reviewedDate = reviewedDate;
    }

    public String getReviewerName() {
        return reviewerName;
    }

    public String getRating() {
        return rating;
    }

    public String getReviewTitle() {
        return reviewTitle;
    }

    public String getReviewBody() {
        return reviewBody;
    }

    public Date getReviewedDate() {
        return reviewedDate;
    }

}
