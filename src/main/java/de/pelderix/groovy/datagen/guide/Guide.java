package de.pelderix.groovy.datagen.guide;

import de.pelderix.groovy.Groovy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/**
 * The guide book: its categories, entries, pages and their English texts, as
 * one value, with checks for texts that run over and for items no entry covers.
 *
 * <p>Every text is addressed by where it sits: entry path, then page index.
 * Percent signs are refused in texts.
 */
public final class Guide {

    public static final String ID = "guide";
    public static final ResourceLocation BOOK = Groovy.id(ID);

    // Character budgets the checks below hold texts to.
    static final int TEXT_PAGE = 280;     // plain text page
    /**
     * Budgets are compared with the visible text, after formatting codes are stripped.
     */
    static final int SMALL_PAGE = 220;    // any other page type
    static final int TITLE = 23;          // book, category, entry and page titles
    /**
     * List pages are held to this many $(li) markers instead of a character count.
     */
    static final int LIST_PAGE = 12;      // list lines on one page

    public record Category(String id, String name, String description, String icon, int sortnum) {}

    /**
     * One page. {@code type} is {@code text}, {@code spotlight} or
     * {@code crafting}; for crafting, {@code ref} is the recipe, for spotlight
     * the item ids joined by commas.
     */
    public record Page(String type, String text, String title, String ref, List<String> items) {}

    public record Entry(String category, String id, String name, String icon, int sortnum,
                        List<Page> pages, List<String> covers) {

        /**
         * Links, the paths() set and translation keys all name an entry by category/id.
         */
        public String path() {
            return category + "/" + id;
        }
    }

    /**
     * Insertion order is kept so that iteration order matches the sortnum each category was given.
     */
    private final Map<String, Category> categories = new LinkedHashMap<>();
    private final List<Entry> entries = new ArrayList<>();
    private final Set<String> coveredBlocks = new LinkedHashSet<>();
    private String name = "";
    private String landing = "";

    private static Guide instance;

    /** The book, built the first time it is asked. */
    public static synchronized Guide get() {
        // instance is set only after build returns. If build throws, it stays null and the next
        // call builds again. The lock keeps build to a single run at a time.
        if (instance == null) {
            Guide book = new Guide();
            GuideContent.build(book);
            instance = book;
        }
        return instance;
    }

    static String id(ItemLike item) {
        // A block without an item gives AIR here. Such blocks are refused so that icons and covers
        // always name a real item; coversBlocks takes those blocks instead.
        if (item.asItem() == Items.AIR) {
            throw new IllegalArgumentException("no item for " + item);
        }
        return BuiltInRegistries.ITEM.getKey(item.asItem()).toString();
    }

    Guide name(String text) {
        this.name = text;
        return this;
    }

    Guide landing(String text) {
        this.landing = text;
        return this;
    }

    Guide category(String id, String name, ItemLike icon, String description) {
        // sortnum is the number of categories added before this one, so the first category gets 0.
        categories.put(id, new Category(id, name, description, id(icon), categories.size()));
        return this;
    }

    /** An entry in a known category. Entries are sorted in the order they are added. */
    EntryBuilder entry(String category, String id, String name, ItemLike icon) {
        // The category must be added before any of its entries.
        if (!categories.containsKey(category)) {
            throw new IllegalArgumentException("Unknown category " + category + " for entry " + id);
        }
        return new EntryBuilder(category, id, name, id(icon));
    }

    final class EntryBuilder {

        private final String category;
        private final String id;
        private final String name;
        private final String icon;

        private final List<Page> pages = new ArrayList<>();
        private final List<String> covers = new ArrayList<>();

        private EntryBuilder(String category, String id, String name, String icon) {
            this.category = category;
            this.id = id;
            this.name = name;
            this.icon = icon;
        }

        EntryBuilder text(String text) {
            return text(null, text);
        }

        EntryBuilder text(String title, String text) {
            pages.add(new Page("text", text, title, null, List.of()));
            return this;
        }

        /** A page showing the given items; they count as covered. */
        EntryBuilder spotlight(String text, ItemLike... items) {
            return spotlight(null, text, items);
        }

        EntryBuilder spotlight(String title, String text, ItemLike... items) {
            // The ids are resolved once and used three times: as a comma-joined ref such as
            // "ns:a,ns:b", as the page's item list, and as covered items.
            List<String> ids = Arrays.stream(items).map(Guide::id).toList();
            pages.add(new Page("spotlight", text, title, String.join(",", ids), ids));
            covers.addAll(ids);
            return this;
        }

        /** A page showing a recipe beside its text. */
        EntryBuilder crafting(String recipe, String text) {
            pages.add(new Page("crafting", text, null, recipe, List.of()));
            return this;
        }

        /** Items this entry covers, spotlight or not; completeness is checked. */
        EntryBuilder covers(ItemLike... items) {
            for (ItemLike item : items) {
                covers.add(id(item));
            }
            return this;
        }

        /** Blocks without an item that this entry covers. */
        EntryBuilder coversBlocks(Block... blocks) {
            for (var b : blocks) {
                coveredBlocks.add(BuiltInRegistries.BLOCK.getKey(b).toString());
            }
            return this;
        }

        Guide done() {
            // Nothing is recorded until done() is called. The lists are copied, so later builder
            // calls cannot change the entry. sortnum is the number of entries added before this
            // one.
            entries.add(new Entry(category, id, name, icon, entries.size(), List.copyOf(pages), List.copyOf(covers)));
            return Guide.this;
        }
    }

    public Map<String, Category> categories() {
        return categories;
    }

    public List<Entry> entries() {
        return entries;
    }

    public static String key(String... parts) {
        return "groovy.guide." + String.join(".", parts);
    }

    static String entryKey(Entry e, String... more) {
        // For example, entryKey(e, "0", "title") gives groovy.guide.<category>.<id>.0.title.
        String[] parts = new String[2 + more.length];
        parts[0] = e.category();
        parts[1] = e.id();
        System.arraycopy(more, 0, parts, 2, more.length);
        return key(parts);
    }

    /** Every key and English text, generated from the content above. */
    public Map<String, String> english() {
        // Page keys use the page index. Inserting a page moves the keys of every page after it, so
        // translations must move with them.
        Map<String, String> lang = new LinkedHashMap<>();
        lang.put(key("name"), name);
        lang.put(key("landing"), landing);

        categories.values().forEach(c -> {
            lang.put(key("category", c.id()), c.name());
            lang.put(key("category", c.id(), "description"), c.description());
        });
        for (Entry e : entries) {
            lang.put(entryKey(e), e.name());
            for (int i = 0; i < e.pages().size(); i++) {
                var page = e.pages().get(i);
                // A page gets a key only for the text and title it has. A null text or title adds
                // no entry.
                if (page.text() != null) {
                    lang.put(entryKey(e, String.valueOf(i)), page.text());
                }
                if (page.title() != null) {
                    lang.put(entryKey(e, String.valueOf(i), "title"), page.title());
                }
            }
        }
        return lang;
    }

    /**
     * Items under the "groovy" namespace that no entry covers, and blocks
     * without an item that no entry covers, sorted.
     */
    public List<String> uncovered() {
        Set<String> covered = new LinkedHashSet<>();
        for (Entry e : entries) {
            covered.addAll(e.covers());
        }
        List<String> out = new ArrayList<>();
        BuiltInRegistries.ITEM.keySet().stream()
                .filter(id -> id.getNamespace().equals("groovy"))
                .map(Object::toString)
                .filter(id -> !covered.contains(id))
                .forEach(out::add);
        // Blocks with an item are covered through that item; only those
        // without one are checked here.
        for (Map.Entry<ResourceKey<Block>, Block> e : BuiltInRegistries.BLOCK.entrySet()) {
            ResourceLocation id = e.getKey().location();
            // asItem() is AIR only for blocks without an item. Blocks with an item were already
            // checked through the item list above.
            if (id.getNamespace().equals("groovy") && e.getValue().asItem() == Items.AIR
                    && !coveredBlocks.contains(id.toString())) {
                out.add(id + " (block)");
            }
        }
        // Sorting makes the output independent of registry order.
        return out.stream().sorted().toList();
    }

    /** Formatting codes that do not count against the character budget. */
    private static final Pattern CODE = Pattern.compile("\\$\\([^)]*\\)");
    /**
     * The capture is the path, without an optional "groovy:" prefix or "#anchor". For example,
     * "$(l:groovy:basics/radio#tuning)" gives "basics/radio".
     */
    private static final Pattern LINK = Pattern.compile("\\$\\(l:(?:groovy:)?([a-z0-9_/]+)(?:#[a-z0-9_]+)?\\)");

    static String visible(String text) {
        return CODE.matcher(text).replaceAll("");
    }

    /** Everything that would render wrong or fail to load, as messages. */
    public List<String> problems() {
        Set<String> paths = paths();
        List<String> out = new ArrayList<>();

        if (name.isBlank())
            out.add("the book has no name");
        if (name.length() > TITLE)
            out.add("the book's name runs over (" + name.length() + " characters)");
        // A percent sign in a translated string is read as the start of a format argument.
        if (landing.contains("%"))
            out.add("landing: has a percent sign");
        if (visible(landing).length() > TEXT_PAGE)
            out.add("landing: " + visible(landing).length() + " characters, the page holds about " + TEXT_PAGE);

        categories.values().forEach(c -> {
            if (c.name().length() > TITLE)
                out.add("category " + c.id() + ": the name runs over (" + c.name().length() + " characters)");
            if (c.name().contains("%") || c.description().contains("%"))
                out.add("category " + c.id() + ": has a percent sign");
        });

        for (Entry e : entries) {
            if (e.name().length() > TITLE)
                out.add(e.path() + ": the name runs over (" + e.name().length() + " characters)");
            if (e.name().contains("%"))
                out.add(e.path() + ": the name has a percent sign");
            if (e.pages().isEmpty())
                out.add(e.path() + ": no pages");

            for (int i = 0; i < e.pages().size(); i++) {
                out.addAll(pageProblems(e.path() + " page " + i, e.pages().get(i), paths));
            }
        }
        return out;
    }

    /** The paths of all entries, as links name them. */
    public Set<String> paths() {
        Set<String> paths = new LinkedHashSet<>();
        for (Entry e : entries) {
            paths.add(e.path());
        }
        return paths;
    }

    /** One page's problems: overlong title, percent signs, overfull text, unknown links. */
    public static List<String> pageProblems(String where, Page p, Set<String> paths) {
        List<String> out = new ArrayList<>();

        if (p.title() != null && p.title().length() > TITLE) {
            out.add(where + ": the title runs over (" + p.title() + ")");
        }
        // The title was checked above. Without text there is nothing else to check.
        if (p.text() == null) {
            return out;
        }
        if (p.text().contains("%") || (p.title() != null && p.title().contains("%"))) {
            out.add(where + ": has a percent sign");
        }

        int limit = p.type().equals("text") ? TEXT_PAGE : SMALL_PAGE;
        boolean list = p.text().contains("$(li)");
        // The -1 limit keeps empty trailing parts, so the number of parts minus one equals the
        // number of markers. For example, "$(li)a$(li)b" gives 3 parts, which is 2 lines.
        if (list && p.text().split(Pattern.quote("$(li)"), -1).length - 1 > LIST_PAGE) {
            out.add(where + ": more than " + LIST_PAGE + " list lines");
        }
        int len = visible(p.text()).length();
        // A page with any list line is exempt from the character budget; only its line count is
        // held.
        if (!list && len > limit) {
            out.add(where + ": " + len + " characters, the page holds about " + limit);
        }

        Matcher m = LINK.matcher(p.text());
        while (m.find()) {
            // A link must name the full category/id path; an entry id alone does not match.
            if (!paths.contains(m.group(1))) {
                out.add(where + ": links to a missing entry " + m.group(1));
            }
        }
        return out;
    }

    /** For each language, the English keys its translation lacks; complete languages are left out. */
    public Map<String, List<String>> missingTranslations(Map<String, Set<String>> translations) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        translations.forEach((lang, keys) -> {
            // The English keys are rebuilt for every language. Any key the language lacks is
            // listed, in English order.
            List<String> missing = english().keySet().stream()
                    .filter(k -> !keys.contains(k))
                    .toList();
            if (!missing.isEmpty()) {
                out.put(lang, missing);
            }
        });
        return out;
    }
}
