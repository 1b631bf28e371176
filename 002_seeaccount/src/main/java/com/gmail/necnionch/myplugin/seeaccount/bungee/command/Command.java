/*
 * Describes one subcommand: its name, an executor, an optional permission, a one-line usage text
 * and an optional tab completer. A Command is assembled only through the nested Builder, and
 * afterwards it exposes getters and no setters.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.command;

public class Command {
    private String name;
    private CommandExecutor executor;
    private String permission;
    private String oneLineUsage;
    private CommandTabCompleter tabCompleter;

    private Command(Builder builder) {
        this.name = builder.name;
        this.executor = builder.executor;
        this.permission = builder.permission;
        this.oneLineUsage = builder.oneLineUsage;
        this.tabCompleter = builder.tabCompleter;
    }

    /**
     * Permission, usage and tab completer start as null. A null permission lets any sender run the
     * command in ParentCommand, and a null usage prints as an empty string there.
     */
    public static final class Builder {
        private String name;
        private CommandExecutor executor;
        private String permission = null;
        private String oneLineUsage = null;
        private CommandTabCompleter tabCompleter = null;

        /**
         * The usage text may contain '&' colour codes, which ParentCommand translates when it
         * prints the usage line.
         */
        public Builder(String name, CommandExecutor executor, String usage) {
            this.name = name;
            this.executor = executor;
            this.oneLineUsage = usage;
        }

        public Builder(String name, CommandExecutor executor) {
            this.name = name;
            this.executor = executor;
        }

        /**
         * Values are copied into the new Command, so changing the builder afterwards does not
         * alter commands already built.
         */
        public Command build() {
            return new Command(this);
        }

        public Builder setPermission(String permission) {
            this.permission = permission;
            return this;
        }

        public Builder setTabCompleter(CommandTabCompleter tabCompleter) {
            this.tabCompleter = tabCompleter;
            return this;
        }


    }

    public String getName() {
        return name;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public String getPermission() {
        return permission;
    }

    public String getOneLineUsage() {
        return oneLineUsage;
    }

    public CommandTabCompleter getTabCompleter() {
        return tabCompleter;
    }


}
