/*
 * Holds a fixed, read-only list of seller categories, one for each Region, built once when the
 * class is initialized. findCategory looks a category up by region. As built, GLOBAL holds one
 * seller made by Seller.unavailable and every other category has no sellers. All categories share
 * one unavailable message. The Seller constructor is private and is called only from unavailable,
 * so every Seller is not available and hasAvailableSeller returns false for each category.
 */
package top.drararen.blackboxa.sellers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import top.drararen.blackboxa.config.AppConfig;

public final class SellerCatalog {
    private static final String UNAVAILABLE_MESSAGE =
            "No verified contact is published yet";

    /**
     * Built during class initialization and wrapped as unmodifiable, so callers of getCategories
     * cannot add or remove categories.
     */
    private static final List<Category> CATEGORIES = createCategories();

    private SellerCatalog() {}

    public static List<Category> getCategories() {
        return CATEGORIES;
    }

    /**
     * Linear scan in list order that returns the first category whose region matches. A null
     * region or a region with no category gives null, so callers must check for null.
     */
    public static Category findCategory(Region region) {
        if (region == null) return null;
        for (Category category : CATEGORIES) {
            if (category.getRegion() == region) {
                return category;
            }
        }
        return null;
    }

    private static List<Category> createCategories() {
        Seller globalSeller = Seller.unavailable(AppConfig.DEFAULT_SELLER_NAME, Region.GLOBAL);
        // This list order is the order getCategories returns and findCategory scans: GLOBAL,
        // INDIA, BANGLADESH, PAKISTAN, MIDDLE_EAST.
        return Collections.unmodifiableList(Arrays.asList(
                new Category(
                        Region.GLOBAL,
                        Collections.singletonList(globalSeller),
                        UNAVAILABLE_MESSAGE
                ),
                new Category(Region.INDIA, Collections.emptyList(), UNAVAILABLE_MESSAGE),
                new Category(Region.BANGLADESH, Collections.emptyList(), UNAVAILABLE_MESSAGE),
                new Category(Region.PAKISTAN, Collections.emptyList(), UNAVAILABLE_MESSAGE),
                new Category(Region.MIDDLE_EAST, Collections.emptyList(), UNAVAILABLE_MESSAGE)
        ));
    }

    /**
     * The display name is kept apart from the constant name; for example, MIDDLE_EAST shows as
     * "Middle East".
     */
    public enum Region {
        GLOBAL("Global"),
        INDIA("India"),
        BANGLADESH("Bangladesh"),
        PAKISTAN("Pakistan"),
        MIDDLE_EAST("Middle East");

        private final String displayName;

        Region(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public enum ContactChannel {
        TELEGRAM("Telegram"),
        WHATSAPP("WhatsApp"),
        UNAVAILABLE("Unavailable");

        private final String displayName;

        ContactChannel(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public static final class Category {
        private final Region region;
        private final List<Seller> sellers;
        private final String unavailableMessage;

        private Category(Region region, List<Seller> sellers, String unavailableMessage) {
            this.region = region;
            // The given list is copied and then wrapped, so later changes to it do not reach the
            // category, and callers cannot modify the sellers list.
            this.sellers = Collections.unmodifiableList(new ArrayList<>(sellers));
            this.unavailableMessage = unavailableMessage;
        }

        public Region getRegion() {
            return region;
        }

        public List<Seller> getSellers() {
            return sellers;
        }

        /**
         * True as soon as any seller is available; an empty sellers list gives false.
         */
        public boolean hasAvailableSeller() {
            for (Seller seller : sellers) {
                if (seller.isAvailable()) return true;
            }
            return false;
        }

        public String getUnavailableMessage() {
            return unavailableMessage;
        }
    }

    public static final class Seller {
        private final String name;
        private final Region region;
        private final ContactChannel channel;
        private final String contact;
        private final boolean available;

        private Seller(
                String name,
                Region region,
                ContactChannel channel,
                String contact,
                boolean available
        ) {
            this.name = name;
            this.region = region;
            this.channel = channel;
            this.contact = contact;
            this.available = available;
        }

        /**
         * The only factory for Seller: it sets channel UNAVAILABLE, an empty contact string and
         * available false.
         */
        private static Seller unavailable(String name, Region region) {
            return new Seller(name, region, ContactChannel.UNAVAILABLE, "", false);
        }

        public String getName() {
            return name;
        }

        public Region getRegion() {
            return region;
        }

        public ContactChannel getChannel() {
            return channel;
        }

        public String getContact() {
            return contact;
        }

        public boolean isAvailable() {
            return available;
        }
    }
}
