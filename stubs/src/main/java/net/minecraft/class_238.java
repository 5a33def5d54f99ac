// Stands in for Minecraft's Box (class_238): an axis-aligned box, grown and hit by a segment.
package net.minecraft;

import java.util.Optional;

public record class_238(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public class_238 method_1014(double by) {
        return new class_238(minX - by, minY - by, minZ - by, maxX + by, maxY + by, maxZ + by);
    }

    /** Where the segment from {@code start} to {@code end} first enters the box. */
    public Optional<class_243> method_992(class_243 start, class_243 end) {
        double[] s = {start.x(), start.y(), start.z()}, d = {end.x() - s[0], end.y() - s[1], end.z() - s[2]};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        double enter = 0, exit = 1;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                if (s[i] < lo[i] || s[i] > hi[i]) return Optional.empty();
                continue;
            }
            double a = (lo[i] - s[i]) / d[i], b = (hi[i] - s[i]) / d[i];
            enter = Math.max(enter, Math.min(a, b));
            exit = Math.min(exit, Math.max(a, b));
        }
        return enter > exit ? Optional.empty() : Optional.of(start.method_1019(new class_243(d[0], d[1], d[2]).method_1021(enter)));
    }
}
