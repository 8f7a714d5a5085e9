// Stand-in für die Paper-API: ein Befehl aus der plugin.yml mit Executor und TabCompleter.
package org.bukkit.command;

public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter    tabCompleter;

    public PluginCommand(String name) { super(name); }

    public void setExecutor(CommandExecutor executor)     { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer)   { this.tabCompleter = completer; }
    public CommandExecutor getExecutor()                  { return executor; }
    public TabCompleter getTabCompleter()                 { return tabCompleter; }
}
