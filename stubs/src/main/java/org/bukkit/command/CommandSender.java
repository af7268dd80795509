// Stand-in for Bukkit's CommandSender: the console or a player.
package org.bukkit.command;

import java.util.List;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    /** All that the sender was told, oldest first: the host's record, for its tests. */
    List<String> getMessages();
}
