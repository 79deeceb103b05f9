// Stand-in for Bukkit's PluginManager: listeners, the events fired at them, and disabling a plug-in.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.add(listener); }

    /** Calls each @EventHandler method whose parameter takes the event. */
    public void callEvent(Object event) {
        for (Listener listener : listeners) {
            // Only public methods are found here, while Bukkit also registers non-public handlers;
            // priorities are ignored.
            for (Method method : listener.getClass().getMethods()) {
                if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    Logger.getLogger("Server").log(Level.SEVERE, "Fehler bei " + event.getClass().getSimpleName(), e);
                }
            }
        }
    }

    /**
     * Listeners stay registered, unlike Bukkit's disablePlugin.
     */
    public void disablePlugin(JavaPlugin plugin) { plugin.setEnabled(false); }
}
