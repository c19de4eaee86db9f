/*
 * Pairs each per-club UserStats property name, plus swingCount, with a string label, for example
 * iron7 with "7 Iron" and swingCount with "total_swing_count".
 */
package com.privaria.golfer.statistics

/**
 * rawValue is a var, and each enum constant is one shared instance. Reassigning it therefore
 * changes the label everywhere that constant is used.
 */
enum class UserStatsKeys(var rawValue: String) {
    iron1("1 Iron"),
    iron2("2 Iron"),
    iron3("3 Iron"),
    iron4("4 Iron"),
    iron5("5 Iron"),
    iron6("6 Iron"),
    iron7("7 Iron"),
    iron8("8 Iron"),
    iron9("9 Iron"),

    driver("Driver"),
    wood2("2 Wood"),
    wood3("3 Wood"),
    wood4("4 Wood"),
    wood5("5 Wood"),
    wood7("7 Wood"),
    wood9("9 Wood"),
    wood11("11 Wood"),

    hybrid2("2 Hybrid"),
    hybrid3("3 Hybrid"),
    hybrid4("4 Hybrid"),
    hybrid5("5 Hybrid"),
    hybrid6("6 Hybrid"),
    hybrid7("7 Hybrid"),

    pw("PW"),
    fifty("50"),
    fiftyTwo("52"),
    fiftyFour("54"),
    fiftySix("56"),
    fiftyEight("58"),
    sixty("60"),
    sixtyTwo("62"),
    sixtyFour("64"),

    swingCount("total_swing_count");
    /**
     * value reads rawValue on every access, so it follows any later reassignment.
     */
    val value: String get() = rawValue
}
