/*
 * Scene that can reorder its top-level children so they are drawn in a defined order. The
 * constructor reads the base scene's private frame-task queue and children list through
 * reflection. sortLabels queues a task on that queue, and when the scene runs it, sortLabelsTask
 * sorts a copy of the children and writes it back in place. Objects are ordered farthest from the
 * scene origin first. Between two labels, route-waypoint labels are moved to the end first, then
 * user markers without a route, and only then is distance used.
 */
package com.normetia.viewranger.virtualEye.main.opengl;

import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.virtualEye.main.opengl.labels.Label3D;
import com.normetia.viewranger.virtualEye.main.viewmodels.VEBaseMarkerViewModel;
import com.normetia.viewranger.virtualEye.main.viewmodels.VERouteWaypointMarkerViewModel;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.rajawali3d.Object3D;
import org.rajawali3d.renderer.AFrameTask;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.scene.Scene;

public class FixedScene extends Scene {

    private List<Object3D> mChildren;
    private LinkedList<AFrameTask> mFrameTaskQueue = null;

    public FixedScene(Renderer renderer) {
        super(renderer);
        try {
            Class<?> clazz = getClass().getSuperclass();
            Field frameTaskQueueField = clazz.getDeclaredField("mFrameTaskQueue");
            frameTaskQueueField.setAccessible(true);
            mFrameTaskQueue = (LinkedList<AFrameTask>) frameTaskQueueField.get(this);
            Field childrenField = clazz.getDeclaredField("mChildren");
            childrenField.setAccessible(true);
            mChildren = (List<Object3D>) childrenField.get(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Locks on the queue object itself while adding; offer on a LinkedList always returns true.
     */
    private boolean publicOfferTask(AFrameTask task) {
        synchronized (mFrameTaskQueue) {
            return mFrameTaskQueue.offer(task);
        }
    }

    public void sortLabels() {
        // Deferring through the frame-task queue runs the sort when the scene processes its tasks,
        // not on the caller's thread.
        publicOfferTask(new AFrameTask() {
            @Override
            protected void doTask() {
                sortLabelsTask();
            }
        });
    }

    private Comparator<Object> comparator = new Comparator<Object>() {
        @Override
        public int compare(Object obj1, Object obj2) {
            Object3D first = (Object3D) obj1;
            Object3D second = (Object3D) obj2;
            // Pairs that are not both labels are ordered by distance alone.
            if (first instanceof Label3D && second instanceof Label3D) {
                Label3D label1 = (Label3D) first;
                Label3D label2 = (Label3D) second;

                VEBaseMarkerViewModel model1 = label1.getModel();
                VEBaseMarkerViewModel model2 = label2.getModel();

                boolean object1Notrack = false;
                boolean object2Notrack = false;

                // A user marker with no route is marked Notrack.
                if (model1.object instanceof VRUserMarkerPoint && model1.object.getRoute() == null)
                    object1Notrack = true;

                if (model2.object instanceof VRUserMarkerPoint && model2.object.getRoute() == null)
                    object2Notrack = true;

                // Waypoint labels sort after other labels: a waypoint label against a plain marker
                // label returns 1, putting the waypoint later.
                if (model1 instanceof VERouteWaypointMarkerViewModel && !(model2 instanceof VERouteWaypointMarkerViewModel))
                    return 1;
                if (model2 instanceof VERouteWaypointMarkerViewModel && !(model1 instanceof VERouteWaypointMarkerViewModel))
                    return -1;

                // Among non-waypoint labels, Notrack ones go after the rest.
                if (object1Notrack && !object2Notrack)
                    return 1;

                if (object2Notrack && !object1Notrack)
                    return -1;

                return compareDist(first, second);
            } else
                return compareDist(first, second);
        }

        private int compareDist(Object3D first, Object3D second) {
            // Distance of each object's position from the scene origin; the larger one sorts
            // first, so an object at 20 comes before one at 5.
            double dist1 = first.getPosition().distanceTo(0, 0, 0);
            double dist2 = second.getPosition().distanceTo(0, 0, 0);
            if (dist1 > dist2)
                return -1;
            else if (dist1 < dist2)
                return 1;
            return 0;
        }
    };

    private void sortLabelsTask() {
        try {
            // Sorting a snapshot and copying back with set keeps the same list object and size
            // that the base scene holds.
            Object[] array = mChildren.toArray();
            Arrays.sort(array, comparator);

            for (int i = 0; i < array.length; ++i)
                mChildren.set(i, (Object3D) array[i]);

        } catch (Exception e) {
            // Any failure is only logged.
            e.printStackTrace();
        }
    }

}
