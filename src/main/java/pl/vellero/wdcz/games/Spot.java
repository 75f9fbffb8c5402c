package pl.vellero.wdcz.games;

/** A position offset with a yaw. */
record Spot(int dx, int dy, int dz, float yaw) {
}
