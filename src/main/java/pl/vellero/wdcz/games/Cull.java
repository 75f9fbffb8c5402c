package pl.vellero.wdcz.games;

import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Computes how far a display's content reaches from its anchor and sizes the
 * display's culling box to contain it.
 */
final class Cull {

    /** How far below the anchor a shape may reach and still count as fitting. */
    static final float SLACK = 0.5f;

    private Cull() {}

    /**
     * The cube a display's content occupies in its own frame: a block spans
     * {@code [0,1]}, an item {@code [-0.5,0.5]}.
     */
    record Bounds(float lo, float hi) {}

    static final Bounds BLOCK = new Bounds(0f, 1f);
    static final Bounds ITEM = new Bounds(-0.5f, 0.5f);
    static final Bounds WIDE_ITEM = new Bounds(-1.5f, 1.5f);

    /**
     * A display's reach around its anchor: {@code side} the widest horizontal
     * distance, {@code down}/{@code up} the lowest/highest point. A
     * {@code CENTER}/{@code HORIZONTAL} display reaches as far as its
     * enclosing sphere in every direction.
     */
    record Reach(float side, float down, float up) {

        Reach max(Reach o) {
            return new Reach(
                    Math.max(side, o.side), Math.min(down, o.down), Math.max(up, o.up));
        }

        /** True while the lowest point is no more than {@link #SLACK} below the anchor. */
        boolean fits() {
            // A down of exactly -0.5 still fits; -0.6 does not.
            return down >= -SLACK;
        }
    }

    /** Reach of a display under one transformation. */
    static Reach reach(Bounds b, Display.Billboard billboard, Transformation tf) {
        // The matrix is T·L·S·R, so a point gets the right rotation first, then the scale, the
        // left rotation and the translation.
        return reach(b, billboard, new Matrix4f()
                .translation(tf.getTranslation())
                .rotate(tf.getLeftRotation())
                .scale(tf.getScale())
                .rotate(tf.getRightRotation()));
    }

    /**
     * Reach of a display under one matrix, taken over the eight corners of its
     * bounds cube.
     */
    static Reach reach(Bounds b, Display.Billboard billboard, Matrix4f m) {
        float side = 0f;
        float down = Float.MAX_VALUE;
        float up = -Float.MAX_VALUE;
        float ball = 0f;
        Vector3f p = new Vector3f();
        // Bits 0, 1 and 2 of i pick lo or hi for x, y and z: i = 5 gives (hi, lo, hi).
        for (int i = 0; i < 8; i++) {
            m.transformPosition(p.set(
                    (i & 1) == 0 ? b.lo() : b.hi(),
                    (i & 2) == 0 ? b.lo() : b.hi(),
                    (i & 4) == 0 ? b.lo() : b.hi()));
            side = Math.max(side, (float) Math.hypot(p.x, p.z));
            down = Math.min(down, p.y);
            up = Math.max(up, p.y);
            // The farthest corner is the farthest point of the transformed cube, so it bounds the
            // sphere any turn can sweep.
            ball = Math.max(ball, p.length());
        }
        // A turning display can face any direction, so it reaches its sphere everywhere.
        boolean turns = billboard == Display.Billboard.CENTER
                || billboard == Display.Billboard.HORIZONTAL;
        return turns ? new Reach(ball, -ball, ball) : new Reach(side, down, up);
    }

    /** Reach of a display over several frames. */
    static Reach reach(Bounds b, Display.Billboard billboard, Transformation... frames) {
        // At least one frame is required; an empty array fails here.
        Reach r = reach(b, billboard, frames[0]);
        for (int i = 1; i < frames.length; i++) {
            // Across all frames, max keeps the lowest down, the widest side and the highest up.
            r = r.max(reach(b, billboard, frames[i]));
        }
        return r;
    }

    /**
     * The lift that makes a shape fit, rounded up to a quarter block. A
     * {@code CENTER}/{@code HORIZONTAL} display gets no lift.
     */
    static float drop(Bounds b, Display.Billboard billboard, Transformation... frames) {
        if (billboard == Display.Billboard.CENTER || billboard == Display.Billboard.HORIZONTAL) {
            return 0f;
        }
        Reach r = reach(b, billboard, frames);
        // Lifts until at most SLACK remains below the anchor. A down of -1.3 needs 0.8, which
        // rounds to 1.0.
        return r.fits() ? 0f : (float) Math.ceil((-r.down() - SLACK) * 4f) / 4f;
    }

    /**
     * The lift, rounded up to a quarter block, that keeps the shape's full
     * sphere within {@link #SLACK} below the anchor. A {@code CENTER}/{@code
     * HORIZONTAL} display gets no lift.
     */
    static float dropTurning(Bounds b, Display.Billboard billboard, Transformation tf) {
        if (billboard != Display.Billboard.CENTER && billboard != Display.Billboard.HORIZONTAL) {
            float ball = reach(b, Display.Billboard.CENTER, tf).up();
            // A sphere radius of 1.3 gives a lift of 1.0; a radius up to 0.5 needs none.
            return ball <= SLACK ? 0f : (float) Math.ceil((ball - SLACK) * 4f) / 4f;
        }
        return 0f;
    }

    /** Sizes a display to its full sphere, with its height raised by {@code drop}. */
    static void boxTurning(Display d, Bounds b, Transformation tf, float drop) {
        float ball = reach(b, Display.Billboard.CENTER, tf).up();
        // Width is the sphere's diameter. Height runs from the original anchor to the top of the
        // lifted sphere.
        box(d, 2f * ball, drop + ball);
    }

    /** The cube a display's content occupies in its own frame, or null for other displays. */
    static Bounds bounds(Display d) {
        if (d instanceof BlockDisplay) {
            return BLOCK;
        }
        return d instanceof ItemDisplay ? ITEM : null;
    }

    /** A copy of {@code tf} with its translation lifted by {@code dy}. */
    static Transformation lift(Transformation tf, float dy) {
        // At zero lift the same instance is returned, not a copy.
        return dy == 0f ? tf : new Transformation(
                new Vector3f(tf.getTranslation()).add(0f, dy, 0f),
                tf.getLeftRotation(), tf.getScale(), tf.getRightRotation());
    }

    /**
     * Applies a computed reach to a display's size, or zeroes the size when
     * the shape does not fit.
     *
     * @return whether the shape fit
     */
    static boolean box(Display d, Reach r) {
        // A zero width or height turns culling off for the display, so it is drawn regardless of a
        // box.
        if (!r.fits()) {
            d.setDisplayWidth(0f);
            d.setDisplayHeight(0f);
            return false;
        }
        // A shape entirely below the anchor still gets a non-negative height.
        box(d, 2f * r.side(), Math.max(r.up(), 0f));
        return true;
    }

    /** Writes a box rounded up to a quarter block, at least a quarter block in each dimension. */
    static void box(Display d, float width, float height) {
        // A width of 2.1 gives 2.25; a width of 0 or below gives 0.25.
        d.setDisplayWidth(Math.max(0.25f, (float) Math.ceil(width * 4f) / 4f));
        d.setDisplayHeight(Math.max(0.25f, (float) Math.ceil(height * 4f) / 4f));
    }

    /** Sizes a display to its reach over the given frames. */
    static boolean fit(Display d, Bounds b, Transformation... frames) {
        return box(d, reach(b, billboard(d), frames));
    }

    /** The display's billboard, or {@code FIXED} when it cannot be read. */
    static Display.Billboard billboard(Display d) {
        try {
            return d.getBillboard();
        } catch (RuntimeException e) {
            return Display.Billboard.FIXED;
        }
    }

    /**
     * Grows, never shrinks, a display's existing size to cover one more frame.
     * A display with a zero dimension is left alone; a frame that does not fit
     * zeroes both dimensions.
     */
    static void grow(Display d, Bounds b, Transformation tf) {
        float w = d.getDisplayWidth();
        float h = d.getDisplayHeight();
        // A zeroed display is already unculled, and growing it would bring culling back.
        if (w == 0f || h == 0f) {
            return;
        }
        Reach r = reach(b, billboard(d), tf);
        if (!r.fits()) {
            d.setDisplayWidth(0f);
            d.setDisplayHeight(0f);
            return;
        }
        // Only grows: a frame that needs less leaves the current size as it is.
        if (2f * r.side() > w || r.up() > h) {
            box(d, Math.max(w, 2f * r.side()), Math.max(h, r.up()));
        }
    }
}
