/*
 * Fills a Guide builder with the English text of Groovy's guidebook: the book's name, its landing
 * page, two categories and the entries under them. build sets the name and landing, then calls
 * music, studio and comfort. music declares the "music" category and passes the book on to
 * broadcast, onAir and rack, which add entries to it; comfort adds its entries to the "studio"
 * category that studio declares. Each entry is one chain, from book.entry(category, id, title,
 * icon) to done(), with its spotlight, text and crafting pages in reading order. Every number in
 * the prose is a literal written into the string, not read from the config.
 */
package de.pelderix.groovy.datagen.guide;

import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.comfort.ComfortRegistry;
import de.pelderix.groovy.onair.OnAirRegistry;
import de.pelderix.groovy.rack.RackRegistry;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.synth.SynthRegistry;
import de.pelderix.groovy.walls.WallsRegistry;

/** The guidebook's categories, entries and pages, in English. */
final class GuideContent {
    /**
     * Never instantiated; the class holds only static builders.
     */
    private GuideContent() {}

    /**
     * The call order sets the order in which categories and entries reach the builder. studio runs
     * before comfort, so the "studio" category is declared before comfort files entries under it.
     */
    static void build(Guide book) {
        // $(o) starts italics, $() resets formatting and $(br2) leaves a blank line. GuideProvider
        // writes Guide.key("name") and Guide.key("landing") into book.json, not these strings.
        book.name("The Overnight Log")
                .landing("$(o)It's 2:40, and it's still raining. Pull up a chair.$()$(br2)"
                        + "This is the station's log: everything Groovy adds, one page each. "
                        + "Look up any block or item from your inventory to open its page.$(br2)"
                        + "Every number here matches the config's defaults; a server may have changed them.");
        music(book);
        studio(book);
        comfort(book);
    }

    /** Room props: foam, a rug, lamps. */
    private static void studio(Guide book) {
        // The id "studio" is the string every studio entry passes as its category. GuideProvider
        // also uses it as the category's file name and as the folder that holds its entry files.
        book.category("studio", "The Studio", WallsRegistry.FLOOR_LAMP_ITEM.get(),
                "Foam, a rug and lamps: the room where the band plays at 2 a.m.");



        // The spotlight lists all three foam colors, so GuideProvider can map each one to page 0
        // of this entry, unless an entry it handled earlier already claimed that item. The
        // crafting ref "groovy:acoustic_foam" must match a recipe file at
        // data/groovy/recipe/acoustic_foam.json, or the build fails.
        book.entry("studio", "acoustic_foam", "Acoustic Foam", WallsRegistry.ACOUSTIC_FOAM_ITEM.get())
                .spotlight("Wedge foam for the walls, in charcoal, blue and red. It looks the part "
                                + "and dampens nothing: radios and sculk hear through it.",
                        WallsRegistry.ACOUSTIC_FOAM_ITEM.get(), WallsRegistry.BLUE_ACOUSTIC_FOAM_ITEM.get(),
                        WallsRegistry.RED_ACOUSTIC_FOAM_ITEM.get())
                .text("Putting It Up", "It is as soft as wool: a hoe or shears take it down fast. "
                        + "Eight wool of any color around a black, blue or red dye make eight blocks.")
                .crafting("groovy:acoustic_foam", "Black dye for charcoal; blue and red dye for the others.")
                .done();

        // With no text page, the crafting page is page 1. GuideProvider builds each page's
        // translation key from its index, so inserting a page here renumbers the keys every
        // shipped translation must contain.
        book.entry("studio", "studio_rug", "Studio Rug", WallsRegistry.STUDIO_RUG_ITEM.get())
                .spotlight("A worn rug for under the band. Like a carpet it is 1 pixel tall and needs "
                        + "a block under it; take that away and the rug drops.", WallsRegistry.STUDIO_RUG_ITEM.get())
                .crafting("groovy:studio_rug", "Two carpets of any color, red dye and blue dye make two rugs.")
                .done();

        // The figures in this prose are plain literals. The landing page says they match the
        // config defaults, so they must be edited by hand when a default changes.
        book.entry("studio", "desk_lamp", "Desk Lamp", WallsRegistry.DESK_LAMP_ITEM.get())
                .spotlight("Use it to switch it on and off. On, it gives light 12. It stands wherever "
                        + "a candle stands, and its shade reaches toward you.", WallsRegistry.DESK_LAMP_ITEM.get())
                .crafting("groovy:desk_lamp", "Iron for the shade and the foot, glowstone dust for the bulb, an iron nugget for the arm.")
                .done();

        // Pages run spotlight 0, "One Lamp" 1, crafting 2. The title and text of page 1 become
        // translation keys built from the index 1, so reordering these calls moves the keys.
        book.entry("studio", "floor_lamp", "Floor Lamp", WallsRegistry.FLOOR_LAMP_ITEM.get())
                .spotlight("A standing lamp two blocks tall, so it needs room above. Use either half "
                        + "to switch it. On, the shade gives light 14.", WallsRegistry.FLOOR_LAMP_ITEM.get())
                .text("One Lamp", "Break either half and the whole lamp comes down as one item. "
                        + "$(o)Turn the big light off. This one is enough.$()")
                .crafting("groovy:floor_lamp", "Wool round glowstone dust for the shade, a stick for the pole, an iron ingot for the foot.")
                .done();
    }

    /**
     * Declares the "music" category first. The helper methods it calls at the end add entries that
     * expect that category to exist.
     */
    private static void music(Guide book) {
        // The tape item is the category's icon. Its description is the string after it.
        book.category("music", "Music", SongRegistry.TAPE.get(), "Songs, tapes and the station.");

        // The synthesizer entry later links to this one by its id, as music/blank_tape, so the id
        // "blank_tape" must not change.
        book.entry("music", "blank_tape", "Blank Tape", SongRegistry.BLANK_TAPE.get())
                .spotlight("Record a song onto it at a synthesizer.", SongRegistry.BLANK_TAPE.get())
                .crafting("groovy:blank_tape", "Two iron nuggets for the shell, a string and black dye for the tape.")
                .done();

        // $(l:music/blank_tape) links to another entry by category and id, the same path as the
        // entry's file under entries/. Moving or renaming the target entry breaks the link. The
        // 256-song limit and the four demo songs are literals.
        book.entry("music", "tape", "Tape", SongRegistry.TAPE.get())
                .spotlight("Holds one song from this world's library. Put it in a broadcast station to "
                        + "play it on the air.", SongRegistry.TAPE.get())
                .text("Other Worlds", "A tape names a song in this world. To take a song to another world, "
                        + "copy its share code at the synthesizer and paste it there.")
                .text("Copies", "Put a tape and a $(l:music/blank_tape)blank tape$() anywhere in a crafting "
                        + "grid. You get the tape back and a second one with the same song. Copies cost "
                        + "nothing in the library: both tapes name one song.")
                .text("The Library", "Each player may add 256 songs to a "
                        + "world's library. Saving a song that is already there never counts twice. "
                        + "Operators see a player's songs with $(o)/groovy songs list$() and delete them "
                        + "with $(o)/groovy songs prune$().")
                .text("Demo Tapes", "Four songs come with Groovy, and every world has them. One chest in "
                        + "five in village houses, mineshafts and dungeons holds a tape of one: put it in "
                        + "a $(l:music/broadcast_station)station$() and you are on the air. At a "
                        + "synthesizer, $(o)Demo$() loads them.$(br2)$(o)Somebody left these on the desk.$()")
                .done();

        // broadcast, onAir and rack run after the two tape entries, so their entries follow the
        // tapes in the music category.
        broadcast(book);
        onAir(book);
        rack(book);
    }

    /**
     * Only music calls this, after the "music" category has been declared.
     */
    private static void rack(Guide book) {
        // The comparator figures, 2 for one tape and 15 for a full rack of 12, are stated as
        // literals. Nothing here computes them.
        book.entry("music", "cassette_rack", "Cassette Rack", RackRegistry.CASSETTE_RACK_ITEM.get())
                .spotlight("Holds 12 tapes in two columns of six and shows their spines: a plain label for "
                        + "a $(l:music/blank_tape)blank tape$(), a colored band for a recorded one. Each "
                        + "song always gets the same color.", RackRegistry.CASSETTE_RACK_ITEM.get())
                .text("Filing", "Use a tape on a slot to put it there; if that slot is taken, it goes into "
                        + "the first free one. Use the rack with an empty hand to take the tape you aim at, "
                        + "or the last one.")
                .text("Wires", "Hoppers and pipes fill and empty it from every side. A comparator reads how "
                        + "full it is, like a chest: 1 tape gives 2, a full rack 15. Break it and the tapes drop.")
                .crafting("groovy:cassette_rack", "Six planks and a stick.")
                .done();

        // The 4-block radius sits in its own string fragment but is still a literal.
        // $(l:music/radio) and $(l:music/synthesizer) need the entries with those ids.
        book.entry("music", "monitor_speaker", "Monitor Speaker", RackRegistry.MONITOR_SPEAKER_ITEM.get())
                .spotlight("A near-field speaker for the desk. Its cone moves with the music while a "
                        + "$(l:music/radio)radio$() within 4"
                        + " blocks plays a tape or a live set, or while you preview a song or play live at "
                        + "a $(l:music/synthesizer)synthesizer$() next to it.", RackRegistry.MONITOR_SPEAKER_ITEM.get())
                .text("Just for Show", "It makes no sound of its own and changes nothing about how music "
                        + "works. Near the edge of a station's range, where the music turns to static, the "
                        + "cone moves less.")
                .crafting("groovy:monitor_speaker", "Planks, a note block, redstone and a copper ingot make a pair.")
                .done();
    }

    /**
     * Adds, in this order: the station, the mast, the radio, the pocket radio (through
     * pocketRadio), the synthesizer and live mode.
     */
    private static void broadcast(Guide book) {
        // The 6 tape slots, the 2-second gap and the 96-block base range are literals. The mast
        // entry's 352 is worked out from the 96.
        book.entry("music", "broadcast_station", "Broadcast Station", BroadcastRegistry.STATION_ITEM.get())
                .spotlight("Put up to 6 tapes in it and it plays "
                                + "them in a loop, with two"
                                + " seconds of air between songs, to every radio on its frequency within "
                                + "96 blocks.",
                        BroadcastRegistry.STATION_ITEM.get())
                .text("Your Station", "Only you, or an operator, open it. Give it a name of up to "
                        + "16 letters and pick a frequency from "
                        + "87.5 to "
                        + "108.0 MHz. It keeps playing "
                        + "while its chunk is unloaded. Break it and the tapes drop.")
                .text("Wires", "Redstone can switch it: ignored, on while powered, or off while powered. "
                        + "Off the air, the tapes wait and pick up where they stopped. A comparator reads "
                        + "the slot playing, 1 to 6"
                        + ". Hoppers reach the tapes only once you open them on the screen.")
                .crafting("groovy:broadcast_station", "Iron, copper, redstone and a note block.")
                .done();

        // The total follows from the station's base range: 96 + 8 × 32 = 352. Changing the base,
        // the step or the segment cap means recomputing the 352 by hand.
        book.entry("music", "antenna_mast", "Antenna Mast", BroadcastRegistry.ANTENNA_MAST_ITEM.get())
                .spotlight("Stack it straight on top of a $(l:music/broadcast_station)broadcast station$()."
                                + " Each segment adds 32"
                                + " blocks of range, up to 8"
                                + " segments: 352"
                                + " blocks in all.", BroadcastRegistry.ANTENNA_MAST_ITEM.get())
                .crafting("groovy:antenna_mast", "A copper ingot on two iron ingots makes three segments.")
                .done();

        // The reception page's rule gives, for a station with 96 blocks of range and a radio 48
        // blocks away, a signal of 1 − 48/96 = 0.5. When two stations tie, the closer one wins.
        book.entry("music", "radio", "Radio", BroadcastRegistry.RADIO_ITEM.get())
                .spotlight("Use it to turn the dial; sneak-use to switch it on and off. Heard within "
                        + "24 blocks.", BroadcastRegistry.RADIO_ITEM.get())
                .text("Reception", "A radio plays the strongest station on its frequency, if it is in range "
                        + "and in the same dimension. Signal is 1 minus distance over range; a tie goes to "
                        + "the closer station. Near the edge the music fades into static.")
                .text("Lamps", "A comparator next to a radio follows the music, 0 to 15"
                        + ", so lamps pulse to the beat.")
                .text("Nothing On", "Switched on with no station on its frequency in reach, a radio hisses "
                        + "quietly. Switching or tuning it shows the frequency, the station and the song "
                        + "in the action bar.")
                .crafting("groovy:radio", "Planks, an iron ingot, redstone and a note block.")
                .done();

        // Placed between the radio and the synthesizer, so the pocket radio's entry sits next to
        // the radio's.
        pocketRadio(book);

        // Here the crafting page comes second, so the four text pages are pages 2 to 5, and their
        // translation keys carry those indexes. The 6 tracks, 12-piece kit, 128 bars, 4-note
        // chords, 100 undo steps and 24 KB are all literals.
        book.entry("music", "synthesizer", "Synthesizer", SynthRegistry.SYNTHESIZER_ITEM.get())
                .spotlight("Where songs get written. Anyone may play it. Put a $(l:music/blank_tape)blank "
                        + "tape$() in its slot, open the editor, and $(l)Save$() records the song onto it.",
                        SynthRegistry.SYNTHESIZER_ITEM.get())
                .crafting("groovy:synthesizer", "Three quartz for keys, a note block between two redstone dust, three iron ingots.")
                .text("Tracks and Bars", "A song has up to 6 $(l)"
                        + "tracks$(): pitched, or the 12-piece drum kit. "
                        + "Each track plays one-bar $(l)patterns$(), chosen bar by bar in the "
                        + "strip at the top, up to 128 bars. "
                        + "Bars that share a pattern change together; $(o)Copy$() gives a bar its own.")
                .text("Writing Notes", "Click a step to write a note, drag to make it longer. "
                        + "Click a note again to take it away, or another pitch over it to make a "
                        + "chord of up to 4. Right-click removes. "
                        + "Ctrl+Z undoes the last 100 edits.$(br2)$(o)"
                        + "Keep the swing low. Some of us have work in the morning.$()")
                .text("Copy and Paste", "Click a bar in the strip, shift-click another: the "
                        + "bars between are selected. Ctrl+C copies them. Pick a bar on any "
                        + "track of the same kind and Ctrl+V pastes them there, from that bar "
                        + "on. Drums don't paste onto a pitched track. Ctrl+Z takes a paste back.")
                .text("Imports and Codes", "$(o)Paste$() reads a grv1: share code, a BeepBox link or "
                        + "BeepBox JSON from the clipboard; a MIDI file can be dropped on the editor. "
                        + "$(o)Copy code$() puts the song on the clipboard as a share code, to take it "
                        + "to another world. A tape holds 24 KB.")
                .done();

        // Uses the synthesizer as its icon but has no spotlight page, so GuideProvider adds no
        // spotlight mapping for it. Its first page is text with no title, so that page gets no
        // title key.
        book.entry("music", "live_mode", "Live Mode", SynthRegistry.SYNTHESIZER_ITEM.get())
                .text("Put a $(l:music/synthesizer)synthesizer$() within 8"
                        + " blocks of a $(l:music/broadcast_station)broadcast station$() that is "
                        + "broadcasting, open it and press $(l)Live$(). Every radio tuned to the "
                        + "station plays you, half a second late, so all of them play on the same "
                        + "beat. You hear yourself at once.")
                .text("The Keys", "Two rows of the keyboard are piano keys. The bottom row, from "
                        + "Z, is the lower octave; the top row, from Q, the upper one, with the "
                        + "black keys on the rows above them. Up and Down move both rows an "
                        + "octave. Hold Shift to play louder. Each key shows its name on your layout.")
                .text("The Band", "You play the instrument of one track of the song in the editor; "
                        + "click the track to change it. Up to 4"
                        + " synthesizers can be live at one station. While anyone is live, the "
                        + "tapes pause, and they pick up where they stopped when the last player stops.")
                .text("Stopping", "Press $(l)Stop$(), close the screen, walk away, or change "
                        + "dimension, and the set ends. So does a station that stops broadcasting. "
                        + "Each player may play 32 notes a "
                        + "second; more are dropped.$(br2)$(o)Keep it low. Somebody is asleep in the next room.$()")
                .done();
    }

    /**
     * Only broadcast calls this, which keeps the entry in the music category after the radio.
     */
    private static void pocketRadio(Guide book) {
        // The spotlight's $(l:music/radio) link needs the radio entry that broadcast adds just
        // before this one.
        book.entry("music", "pocket_radio", "Pocket Radio", BroadcastRegistry.POCKET_RADIO.get())
                .spotlight("A radio for your inventory, heard only by you. Use it to switch it on and off; "
                                + "sneak-use to tune it on the same dial as the $(l:music/radio)radio$().",
                        BroadcastRegistry.POCKET_RADIO.get())
                .text("In Your Pocket", "It plays from anywhere in your inventory. The first one switched "
                        + "on is heard: the main hand, then the offhand, then the rest. It plays the "
                        + "strongest station where you stand, live sets too.$(br2)$(o)For the walk home.$()")
                .crafting("groovy:pocket_radio", "Four copper ingots round a note block and redstone, an iron nugget for the antenna.")
                .done();
    }

    /**
     * Both entries state the same 16-block rule. They must be edited together.
     */
    private static void onAir(Guide book) {
        // The 16-block radius and the signal strength of 15 are literals.
        book.entry("music", "on_air_sign", "ON AIR Sign", OnAirRegistry.ON_AIR_SIGN_ITEM.get())
                .spotlight("A lightbox for the studio door. It lights red while a $(l:music/broadcast_station)station$()"
                        + " within 16"
                        + " blocks is live: someone is playing a synthesizer on the air there.",
                        OnAirRegistry.ON_AIR_SIGN_ITEM.get())
                .text("Wires", "While lit it gives a redstone signal of 15 on every side, so a lamp or a door "
                        + "next to it follows. It changes the moment a set starts or stops. Put it on a wall "
                        + "and it faces away from the wall.$(br2)$(o)When it's red, don't knock.$()")
                .crafting("groovy:on_air_sign", "A redstone lamp between two red dyes, in iron nuggets.")
                .done();

        // Links to the sign entry as music/on_air_sign, which was added just above.
        book.entry("music", "broadcast_microphone", "Broadcast Microphone",
                        OnAirRegistry.BROADCAST_MICROPHONE_ITEM.get())
                .spotlight("A desk microphone on a short boom. Its red tally dot lights by the same rule as the "
                                + "$(l:music/on_air_sign)ON AIR sign$(): a station within "
                                + "16 blocks is live. It does nothing else.",
                        OnAirRegistry.BROADCAST_MICROPHONE_ITEM.get())
                .crafting("groovy:broadcast_microphone", "Iron bars for the grille, redstone, an iron ingot for the stand.")
                .done();
    }

    /**
     * Adds to the "studio" category declared in studio, which build calls first. The couch and the
     * mug come after the lamps.
     */
    private static void comfort(Guide book) {
        // The joining rule, one player per section and the room-above rule are all described only
        // in prose. Nothing here enforces them.
        book.entry("studio", "studio_couch", "Studio Couch", ComfortRegistry.STUDIO_COUCH_ITEM.get())
                .spotlight("Use it to sit down; sneak to get up. Sections placed side by side, facing "
                                + "the same way, join into one couch with an arm at each end.",
                        ComfortRegistry.STUDIO_COUCH_ITEM.get())
                .text("Sitting", "One player per section. You need room above it: under a solid block you "
                        + "can't sit. When you get up, you stand in front of the couch. Break the couch "
                        + "and whoever sits on it stands up.")
                .crafting("groovy:studio_couch", "Four wool drawn as a couch from the side, the back and the seat, on two sticks.")
                .done();

        // The stack limit of 3 (the mugs block state's maximum) and the 2-minute steam window (a
        // config default) are literals here.
        book.entry("studio", "coffee_mug", "Coffee Mug", ComfortRegistry.COFFEE_MUG_ITEM.get())
                .spotlight("Put it on any flat top. Use a mug on a mug to add one, up to "
                                + "3. A mug put down in the last "
                                + "2 minutes steams."
                                + "$(br2)$(o)It says nothing. It never did.$()", ComfortRegistry.COFFEE_MUG_ITEM.get())
                .crafting("groovy:coffee_mug", "A brick and white dye.")
                .done();
    }
}
