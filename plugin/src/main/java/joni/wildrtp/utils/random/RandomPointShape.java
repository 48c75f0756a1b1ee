package joni.wildrtp.utils.random;

import java.util.Random;

/**
 * The area around a centre in which random points are picked, between a min and a max radius.
 * Points are uniform by area: the radius is drawn as sqrt(min² + u·(max² − min²)), since the area
 * inside radius r grows with r² for both shapes.
 */
public enum RandomPointShape {
    /** The ring between two circles. */
    CIRCLE {
        @Override
        int[] offset(double r, Random random) {
            double angle = random.nextDouble() * 2 * Math.PI;
            return new int[]{(int) Math.round(r * Math.cos(angle)), (int) Math.round(r * Math.sin(angle))};
        }
    },
    /** The ring between two squares: max(|dx|, |dz|) lies between min and max. */
    SQUARE {
        @Override
        int[] offset(double r, Random random) {
            // A uniform point on the square's outline: one of four sides, then along it.
            long along = Math.round((random.nextDouble() * 2 - 1) * r);
            long side = Math.round(r);
            return switch (random.nextInt(4)) {
                case 0 -> new int[]{(int) side, (int) along};
                case 1 -> new int[]{(int) -side, (int) along};
                case 2 -> new int[]{(int) along, (int) side};
                default -> new int[]{(int) along, (int) -side};
            };
        }
    };

    abstract int[] offset(double radius, Random random);

    /**
     * Returns {x, z} of a random point whose distance from the centre lies between minRadius and
     * maxRadius.
     */
    public int[] randomPoint(int centerX, int centerZ, int minRadius, int maxRadius, Random random) {
        double min = Math.max(0, Math.min(minRadius, maxRadius));
        double max = Math.max(min, maxRadius);
        int[] offset;
        int tries = 0;
        do {
            double r = Math.sqrt(min * min + random.nextDouble() * (max * max - min * min));
            offset = offset(r, random);
            // Rounding to whole blocks can push a circle point just past a radius: draw again
            // (a few times at most, since a thin ring may hold no whole point at all).
        } while (++tries < 10 && !inRange(offset, min, max));
        return new int[]{centerX + offset[0], centerZ + offset[1]};
    }

    private boolean inRange(int[] offset, double min, double max) {
        double d = this == CIRCLE ? Math.hypot(offset[0], offset[1])
                : Math.max(Math.abs(offset[0]), Math.abs(offset[1]));
        return d >= min && d <= max;
    }
}
