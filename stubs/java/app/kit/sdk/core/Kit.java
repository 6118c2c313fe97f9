package app.kit.sdk.core;

/**
 * Stand-in for the analytics SDK's kit type: a kit that KitInitializer starts. It does nothing.
 */
public abstract class Kit {
}
