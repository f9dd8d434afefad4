/*
 * Splits one package's activities into three version indexes: smartphones, tablets and every other
 * device type. It returns the right index for an endpoint's device type. Activities with no device
 * type go into all three indexes, so they apply to every device. appendTo lists the three groups
 * in a fixed order with nested indentation.
 */
package com.evvirex.mdg.jda.configuration;

import com.evvirex.mdg.jda.activities.Activity;
import com.evvirex.wellknownplaces.DeviceType;

import java.util.List;

public class ActivitiesByDeviceType {
    private final ActivitiesByVersion smartphoneActivities = new ActivitiesByVersion();
    private final ActivitiesByVersion tabletActivities = new ActivitiesByVersion();
    private final ActivitiesByVersion otherActivities = new ActivitiesByVersion();

    public ActivitiesByDeviceType(List<Activity> activities) {
        for (Activity activity : activities) {

            // A null device type means the activity applies everywhere. The continue skips the
            // switch, because switching on a null enum would throw NullPointerException.
            if (activity.getDeviceType() == null) {
                smartphoneActivities.add(activity);
                tabletActivities.add(activity);
                otherActivities.add(activity);
                continue;
            }

            switch (activity.getDeviceType()) {
                case Smartphone:
                    smartphoneActivities.add(activity);
                    continue;

                case Tablet:
                    tabletActivities.add(activity);
                    continue;

                // Any device type other than Smartphone or Tablet goes into the shared other
                // bucket.
                default:
                    otherActivities.add(activity);
                    continue;
            }
        }
    }

    public ActivitiesByVersion get(DeviceType deviceType) {
        // An endpoint with no device type gets the other bucket, which also holds every activity
        // that has no device type.
        if (deviceType == null) {
            return otherActivities;
        }

        switch (deviceType) {
            case Smartphone:
                return smartphoneActivities;

            case Tablet:
                return tabletActivities;

            default:
                return otherActivities;
        }
    }

    @Override
    public String toString() {
        return "ActivitiesByDeviceType{" +
                "smartphoneActivities=" + smartphoneActivities +
                ", tabletActivities=" + tabletActivities +
                ", otherActivities=" + otherActivities +
                '}';
    }

    public void appendTo(StringBuilder s, String lineBreak) {
        s.append(lineBreak).append(DeviceType.Smartphone);
        // Each group's contents are indented one tab deeper than its heading.
        smartphoneActivities.appendTo(s, lineBreak + '\t');

        s.append(lineBreak).append(DeviceType.Tablet);
        tabletActivities.appendTo(s, lineBreak + '\t');

        s.append(lineBreak).append("Other");
        otherActivities.appendTo(s, lineBreak + '\t');
    }
}
