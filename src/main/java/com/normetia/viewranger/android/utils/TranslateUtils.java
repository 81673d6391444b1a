/*
 * Chooses a display name for a map object. Any object that is not a route waypoint gets its own
 * name, or an empty string if the object is null. A route waypoint with no name gets a fallback.
 * Without a waypoint list, the fallback is a generic label. With a list, it is a start label for
 * the first waypoint, a finish label for the last, the waypoint's description as plain text if
 * requested, and otherwise a numbered label.
 */
package com.normetia.viewranger.android.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannedString;

import com.normetia.viewranger.mapobjects.MapObject;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.utilsandroid.R;

public class TranslateUtils {
  public static String getWaypointName(Context context, RouteWaypoints waypoints, MapObject mapObject, boolean useDescription) {
    String result = "";
    if (mapObject != null) {
      result = mapObject.getName();
    }

    if (mapObject != null && mapObject instanceof RouteWaypoint) {
      RouteWaypoint wp = (RouteWaypoint) mapObject;
      // The waypoint's own name replaces the value set above, so the fallbacks below decide the
      // result only when this name is null or empty.
      result = wp.getName();

      if (result == null || result.isEmpty()) {
        if (waypoints == null) {
          result = context.getString(R.string.route_waypoint);
        } else {
          if (waypoints.isFirst(wp)) {
            result = context.getString(R.string.virtualeye_waypoint_default_start_name);
          } else if (waypoints.isLast(wp)) {
            result = context.getString(R.string.virtualeye_waypoint_default_finish_name);
          } else if (useDescription && wp.getDescription() != null && !wp.getDescription().trim().isEmpty()) {
            // Turns <br> and <p> into newlines and then parses the HTML. Every image becomes a
            // transparent drawable, which leaves the object-replacement character U+FFFC in the
            // text. That character is then replaced with a space and the result is trimmed.
            String desc = new SpannedString(Html.fromHtml(wp.getDescription().replace("<br>", "\n").replace("<p>", "\n").trim(), new Html.ImageGetter() {
              @Override
              public Drawable getDrawable(String source) {
                return new ColorDrawable(0);
              }
            }, null)).toString().replace('\uFFFC', ' ').trim();

            if (!desc.isEmpty())
              result = desc;
          }
          // Reached by a middle waypoint whose description is not used or is blank after
          // stripping.
          if (result == null || result.isEmpty()) {
            // The index starts at zero, so the third waypoint (index 2) puts "3" in place of %d.
            result = context.getString(R.string.route_waypoint_number).replace("%d", "" + (waypoints.getIndex(wp) + 1));
          }
        }
      }
    }
    return result;
  }
}
