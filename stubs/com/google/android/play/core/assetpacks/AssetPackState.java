package com.google.android.play.core.assetpacks;

/**
 * Stand-in for Play's asset delivery AssetPackState (that library is not served): holds the pack
 * name and the status, as Play's AssetPackStatus numbers it, that the code gives it.
 */
public class AssetPackState {

    private final String name;

    private final int status;

    /**
     * Play's class is abstract with progress fields; this one is built directly.
     */
    public AssetPackState(final String name, final int status) {
        this.name = name;
        this.status = status;
    }

    public String name() {
        return this.name;
    }

    public int status() {
        return this.status;
    }
}
