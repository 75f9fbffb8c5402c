package pl.vellero.wdcz.games;

import java.util.Random;

import org.bukkit.World;

/** Arena z losowanymi osłonami ({@link Covers}) ustawianymi na stałym polu. */
abstract class WarpArena implements DuelsArena {

    /** Motyw areny używany przy podmianie osłon. */
    abstract Covers.Theme theme();
    /** Stawia stałe pole areny; osłony dokłada potem Covers.placed(). */
    abstract void resetField(World w, int ox, int oy, int oz, Covers covers);

    /** Osłony ostatnio ustawione na polu. */
    private Covers covers;

    /** Aktualne osłony; Covers.NONE, gdy pole nie było jeszcze układane. */
    Covers covers() {
        return covers == null ? Covers.NONE : covers;
    }

    /** Ustawia osłony do użycia przy następnym układaniu pola. */
    void useCovers(Covers covers) {
        this.covers = covers;
    }

    @Override public void reset(World w, int ox, int oy, int oz) {
        // Covers are drawn at random only on the first reset. Later resets rebuild the same
        // covers.
        if (covers == null) covers = Covers.random(new Random().nextLong());
        resetField(w, ox, oy, oz, covers);
        Covers.placed(w, ox, oy, oz, covers);
    }

    /** Losuje nowe osłony i podmienia je na polu. */
    @Override public void shuffle(World w, int ox, int oy, int oz) {
        var next = Covers.random(new Random().nextLong());
        // The covers currently on the stand are read before being replaced, so swap knows what to
        // take down.
        var before = Covers.onStand(w, ox, oy, oz);
        // Set before reset, so reset lays out next instead of drawing another random set.
        covers = next;
        // Brak osłon na polu: układamy je od zera.
        if (before == null) reset(w, ox, oy, oz);
        else Covers.swap(w, ox, oy, oz, before, next, theme());
    }

    /** Gracze startują naprzeciw siebie na osi X. */
    @Override public int[] spawn(int side) {
        // Side 1 starts at x -11 and any other side at x +11, both one block above the origin.
        return new int[]{side == 1 ? -11 : 11, 1, 0};
    }

    /** Czy w danym punkcie stoi osłona z aktualnego losowania. */
    @Override public boolean cover(int dx, int dy, int dz) {
        // Before the first layout, Covers.NONE answers.
        return covers().has(dx, dy, dz);
    }
}
