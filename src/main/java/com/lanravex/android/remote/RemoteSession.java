/*
 * Defines what a remote session supplies: the activity class, preferences, a map of ControlBean
 * settings keyed by string, a connect step that turns a ControlBean into an RfbConnection, locale,
 * logging config and a queue of RemoteCommand objects. RemoteCommand pairs an ActivityAction with
 * a map of extras, and PageInfo holds a page's title, description, size and help language.
 */
package com.lanravex.android.remote;

import android.content.SharedPreferences;

import app.logging.LogInitializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

public interface RemoteSession {
    Class getActivityClass();

    SharedPreferences getPreferences();

    Map<String, ControlBean> getSettings();

    ControlBean createControlBean(String controlSystemId);

    RfbConnection connect(ControlBean controlBean) throws IOException;

    void setFrameInterval(long interval);

    ProductType getProductType();

    void sendCommand(RemoteCommand command);

    BlockingQueue<RemoteCommand> getQueue();

    PageInfo getPageInfo();

    LogInitializer.LogConfig getLogConfig();

    Locale getLocale();

    ControlBean getSession(String guid);

    class RemoteCommand {
        private Map extras = new HashMap();

        private ActivityAction action;

        /**
         * Returns this so calls chain, e.g. new RemoteCommand().putExtra(a, x).putExtra(b, y);
         * putting a key again replaces its earlier value.
         */
        public RemoteCommand putExtra(String key, Object value) {
            extras.put(key, value);
            return this;
        }


        public void setAction(ActivityAction action) {
            this.action = action;
        }


        public ActivityAction getAction() {
            return action;
        }


        /**
         * Returns the command's own map, so changes made through it show up in the command.
         */
        public Map getExtras() {
            return extras;
        }
    }

    class PageInfo {
        private String description;
        private String title;
        private int width;
        private int height;
        private String helpLanguage;


        public String getTitle() {
            return title;
        }

        public int getWidth() {
            return width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public String getDescription() {
            return description;
        }

        public String getHelpLanguage() {
            return helpLanguage;
        }
    }
}
