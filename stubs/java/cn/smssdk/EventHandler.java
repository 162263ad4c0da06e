// Stand-in for Mob's SMS event handler (cn.smssdk.EventHandler), which no registry serves here.
// Subclasses override afterEvent to hear what SMSSDK did.
package cn.smssdk;

public class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
