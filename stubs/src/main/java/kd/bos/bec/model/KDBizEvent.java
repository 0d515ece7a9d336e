// Stand-in for the absent platform: the base type of business events.
package kd.bos.bec.model;

public class KDBizEvent {
}
