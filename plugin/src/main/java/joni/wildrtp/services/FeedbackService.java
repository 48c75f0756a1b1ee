/*
 * Turns a request's message and title switches into chat lines and on-screen titles for one
 * player, with texts taken from Lang. Start feedback sends its texts as they are. End feedback
 * first fills in the block coordinates of the safe location. Both convert the request's title
 * timings from seconds to game ticks before calling sendTitle.
 */
package joni.wildrtp.services;

import joni.wildrtp.utils.config.Lang;
import joni.wildrtp.utils.location.SafeLocation;
import joni.wildrtp.utils.location.SafeLocationRequest;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Sends the chat messages and titles at the start and end of an RTP, as the request's settings
 * say.
 */
public class FeedbackService {

    private final Lang lang;

    public FeedbackService(Lang lang) {
        this.lang = lang;
    }

    /**
     * Chat and title are checked separately, so either, both or neither may be sent; the chat line
     * comes from lang.get and the title and subtitle from lang.raw.
     */
    public void sendStartFeedback(SafeLocationRequest request, Player player) {
        if (request.isMessageStart()) {
            player.sendMessage(lang.get("chat.start"));
        }
        if (request.isTitleStartEnabled()) {
            player.sendTitle(lang.raw("title.start.title"), lang.raw("title.start.subtitle"),
                    ticks(request.getTitleStartFadeIn()), ticks(request.getTitleStartStay()),
                    ticks(request.getTitleStartFadeOut()));
        }
    }

    /** The texts get %x% %y% %z% from the safe location's block coordinates. */
    public void sendEndFeedback(SafeLocationRequest request, Player player, SafeLocation safe) {
        Location loc = safe.location();
        if (request.isMessageEnd()) {
            // The same location fills the chat line, title and subtitle, so all three show the
            // same numbers.
            player.sendMessage(coordinates(lang.get("chat.end"), loc));
        }
        if (request.isTitleEndEnabled()) {
            player.sendTitle(coordinates(lang.raw("title.end.title"), loc),
                    coordinates(lang.raw("title.end.subtitle"), loc),
                    ticks(request.getTitleEndFadeIn()), ticks(request.getTitleEndStay()),
                    ticks(request.getTitleEndFadeOut()));
        }
    }

    /**
     * Replaces every occurrence of each placeholder. Block coordinates are floored, so x 10.7, y
     * 64.2, z -3.5 give 10, 64 and -4.
     */
    private static String coordinates(String text, Location loc) {
        return text.replace("%x%", String.valueOf(loc.getBlockX()))
                .replace("%y%", String.valueOf(loc.getBlockY()))
                .replace("%z%", String.valueOf(loc.getBlockZ()));
    }

    /** Seconds to game ticks (20 a second). */
    private static int ticks(float seconds) {
        // Rounds to the nearest tick: 0.5 s gives 10 ticks, and 0.03 s gives 0.6, which rounds to
        // 1.
        return Math.round(seconds * 20);
    }
}
