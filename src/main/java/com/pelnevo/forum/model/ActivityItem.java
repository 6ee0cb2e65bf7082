/*
 * Plain holder for one activity listing: thread id, title, place, time, action link, image and
 * views.
 */
package com.pelnevo.forum.model;

public class ActivityItem {
    public String category;
    public int tid;
    public String title;
    public String place;
    public String timeRange;
    public String actionText;
    public String actionUrl;
    public String imageUrl;
    public int views;
}
