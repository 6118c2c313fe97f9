package com.services.kit;

import app.kit.sdk.core.Kit;

/**
 * Stand-in for the analytics SDK's default kit: it reports nothing.
 */
public class DefaultKit extends Kit {
}
