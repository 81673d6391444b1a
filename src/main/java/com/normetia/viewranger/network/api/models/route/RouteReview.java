/*
 * Models one user review of a route: rating, text, author and a date that is turned into a
 * localized string. The date comes either from a server-supplied ratedDate string or from a local
 * Date, and getReviewDate chooses between them and formats the result.
 */
package com.normetia.viewranger.network.api.models.route;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RouteReview implements Serializable {

    private String id;
    private int rating;
    private String review;
    private Author author;

    private Date localDate;

    /**
     * This type resolves to the nested RatedDate below, not the package-level class of the same
     * name, because the nested class shadows it.
     */
    private RatedDate ratedDate;

    public RouteReview() {
    }

    /**
     * When ratedDate is present, its date string is parsed with the US-locale pattern and that
     * value takes precedence over localDate. The result is formatted in the medium style of the
     * device locale. A parse failure prints the stack trace and returns null, and null is also
     * returned when neither source gives a date.
     */
    public String getReviewDate() {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

            Date reviewDate = localDate;
            if (ratedDate != null) {
                reviewDate = simpleDateFormat.parse(ratedDate.date);
            }

            return reviewDate == null ? null : DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(reviewDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getReview() {
        return review;
    }

    public int getRating() {
        return rating;
    }

    public Author getAuthor() {
        return author;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public static class Author implements Serializable {
        private int user_id;
        private String user_firstname;
        private String user_lastname;
        private String user_link;
        private String user_pic;

        public Author() {
        }

        public int getId(){
            return user_id;
        }

        public String getLink(){
            return user_link;
        }

        public String getPic(){
            return user_pic;
        }

        public String getName(){
            // Joins first and last name with one space between them.
            return user_firstname + " " + user_lastname;
        }
    }

    public static class RatedDate implements Serializable{
        private String date;
        private String timezone_type;
        private String timezone;
    }
}
