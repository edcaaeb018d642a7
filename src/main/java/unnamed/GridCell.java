package unnamed;

public final class GridCell {
}
