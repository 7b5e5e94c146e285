package assetpacks;

/**
 * Only selects an overload; callers pass null.
 */
public final class OverloadTag {
}
