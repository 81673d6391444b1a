/*
 * Holds a template string with %n% placeholders and a list of single-entry maps, each pairing an
 * argument name with a float value. getReplacedSubTitle fills the placeholders in order of
 * appearance. It uses getArgAt and getArgValueAt for argument i, and formats "distkm" arguments as
 * a distance using the user's length setting.
 */
package com.normetia.viewranger.network.api.models.feed;

import androidx.core.util.Pair;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedStringModel {

    private String string;
    private ArrayList<HashMap<String,Float>> args;

    public String getSubTitleString() {
        return this.string;
    }

    /**
     * Returns the value of the first key in the map at index, or null when the list is null or
     * that map is null or empty; with one entry per map, the first key is the only key.
     */
    public Float getArgValueAt(int index) {
        if (this.args == null || this.args.get(index) == null  || this.args.get(index).isEmpty()) return null;
        String key = this.args.get(index).keySet().iterator().next();
        return this.args.get(index).get(key);
    }

    public String getArgAt(int index) {
        if (this.args == null || this.args.get(index) == null || this.args.get(index).isEmpty()) return null;
        return this.args.get(index).keySet().iterator().next();
    }

    /**
     * A null distance yields the literal "XXX". Otherwise the value is multiplied by 1000, so 1.5
     * becomes 1500, and the formatter's value and unit are joined with a space.
     */
    private String getDistanceFormatter(Float distkm) {
        if (distkm == null) return "XXX";

        distkm = distkm * 1000;
        Pair<String, String> valueUnitPair = DistanceFormatter.writeLengthToValueUnitPair(VRApplication.getAppContext(), distkm, UserSettings.getInstance().getLengthType(), true);
        return valueUnitPair.first + " " + valueUnitPair.second;
    }

    /**
     * Placeholders are matched left to right, and the nth match uses argument n regardless of the
     * digit inside it. In "%2% of %1%", %2% takes args[0] and %1% takes args[1].
     */
    public String getReplacedSubTitle() {
        if (this.string == null) return null;
        String replacedSubTitle = this.string;
        Pattern pattern = Pattern.compile("%[1-9]%");
        Matcher matcher = pattern.matcher(this.string);
        int count = 0;
        while (matcher.find()) {
            String argAt = getArgAt(count);
            String replaceVariable;
            switch (argAt) {
                case "distkm":
                    replaceVariable = getDistanceFormatter(getArgValueAt(count));
                    break;
                default:
                    // A non-distance argument is printed with String.valueOf, so 3.0f becomes
                    // "3.0".
                    replaceVariable = String.valueOf(getArgValueAt(count));
                    break;
            }
            // String.replace swaps every occurrence of the matched placeholder text, not only the
            // one at the current match position.
            replacedSubTitle = replacedSubTitle.replace(matcher.group(), replaceVariable);
            count++;
        }
        return replacedSubTitle;
    }
}
