/*
 * Bridges JDA events to a Botify script object. Every event that reaches onGenericEvent is mapped
 * by its class name to a script method name. If the script defines that method, it is called with
 * the wrapped event.
 */
package me.talnevex.bda.listener;

import java.util.Collections;

import me.talnevex.bda.util.ObjectWrapper;
import me.talnevex.runtime.BotifyInstance;
import me.talnevex.runtime.Value;

import net.dv8tion.jda.api.events.GenericEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

public final class BotifyEventListener extends ListenerAdapter {
    private final BotifyInstance botifyListener;

    public BotifyEventListener(BotifyInstance botifyListener) {
        this.botifyListener = botifyListener;
    }

    @Override
    public void onGenericEvent(GenericEvent event) {
        String eventName = event.getClass().getSimpleName();
        // For example MessageReceivedEvent becomes onMessageReceived; replace removes every
        // occurrence of Event in the name.
        String methodName = "on" + eventName.replace("Event", "");

        try {
            if (hasMethod(methodName)) {
                // Wrap the event so its public Java methods are callable from the script
                Value wrappedEvent = ObjectWrapper.wrap(event, null);
                
                // Call the method defined in the Botify script
                this.botifyListener.getMethod(methodName).call(null, Collections.singletonList(wrappedEvent));
            }
        } catch (Exception e) {
            // Failures are printed to standard error instead of being thrown back to JDA.
            System.err.println("Error in event listener '" + methodName + "': " + e.getMessage());
        }
    }

    /**
     * A name counts as present unless getMethod throws for it.
     */
    private boolean hasMethod(String name) {
        try {
            this.botifyListener.getMethod(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
