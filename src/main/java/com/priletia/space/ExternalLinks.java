/*
 * Holds two link constants; the private constructor prevents instances.
 */
package com.priletia.space;

final class ExternalLinks {
    static final String CARD_SITE = "";
    static final String OTHER_GAMES = "";

    private ExternalLinks() {}
}
