// Stand-in for android.support.wearable.complications.ComplicationManager (wear support library, not
// served). The watch face that would show the data is not here, so an update goes nowhere; a caller
// that wants to see it passes a subclass.
package android.support.wearable.complications;

public class ComplicationManager {

    public void updateComplicationData(int complicationId, ComplicationData data) {
    }
}
