/*
 * Sixteen timer identifiers, timer_0 to timer_15, whose toString returns the same text; that text
 * matches the names Timer.fromJson builds from an index, so index 15 pairs with timer_15.
 */
package unnamed;

public enum TimerId {

    timer_0("timer_0"),
    timer_1("timer_1"),
    timer_2("timer_2"),
    timer_3("timer_3"),
    timer_4("timer_4"),
    timer_5("timer_5"),
    timer_6("timer_6"),
    timer_7("timer_7"),
    timer_8("timer_8"),
    timer_9("timer_9"),
    timer_10("timer_10"),
    timer_11("timer_11"),
    timer_12("timer_12"),
    timer_13("timer_13"),
    timer_14("timer_14"),
    timer_15("timer_15");

    private final String value;

    TimerId(String val) {
        value = val;
    }

    @Override
    public String toString() {
        return value;
    }

}
