/*
 * The games that the space can import. Each product names the game's package on the phone
 * (TARGET), its short id, its display name and its channel; PACKAGES lists every product. Lookups
 * by target or id give null for an unknown or null value, and preferred picks the same game's
 * product on another channel when one exists.
 */
package com.priletia.space;

final class Product {
    static final Product[] PACKAGES = {
            new Product("chaoziran", "com.xiaonengmao.chaoziran", "超自然行动组", "official")};

    final String ID;
    final String TARGET;
    final String NAME;
    final String CHANNEL;

    private Product(String id, String target, String name, String channel) {
        ID = id;
        TARGET = target;
        NAME = name;
        CHANNEL = channel;
    }

    static Product findTarget(String target) {
        for (Product product : PACKAGES) {
            if (product.TARGET.equals(target)) return product;
        }
        return null;
    }

    static Product findId(String id) {
        for (Product product : PACKAGES) {
            if (product.ID.equals(id)) return product;
        }
        return null;
    }

    /**
     * The same game is the one with the same NAME; without a product on that channel this one is
     * kept.
     */
    Product preferred(String channel) {
        for (Product product : PACKAGES) {
            if (product.NAME.equals(NAME) && product.CHANNEL.equals(channel)) return product;
        }
        return this;
    }

    /**
     * Package names hold only letters, digits, dots and underscores, so TARGET is already safe as
     * a file name and preference key.
     */
    String dataKey() {
        return TARGET;
    }
}
