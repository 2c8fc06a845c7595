/*
 * Matches ACTMessage.ACTItem objects against a fixed target item by one field picked by matchKind:
 * 0 compares id with ==, 1 name, 2 value, and any other kind unit, the strings with equals. A
 * tested object that is not an ACTItem throws ClassCastException.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.ACTMessage;

import java.util.function.Predicate;

public final class ActItemPredicate implements Predicate {
  public final int matchKind;
  public final ACTMessage.ACTItem target;

  public ActItemPredicate(ACTMessage.ACTItem target, int matchKind) {
    this.matchKind = matchKind;
    this.target = target;
  }

  @Override
  public boolean test(Object other) {
    String field2;
    String field1;
    switch (matchKind) {
      case 0:
        return ((ACTMessage.ACTItem) other).id == target.id;
      case 1:
        field1 = ((ACTMessage.ACTItem) other).name;
        field2 = target.name;
        break;
      case 2:
        field1 = ((ACTMessage.ACTItem) other).value;
        field2 = target.value;
        break;
      default:
        field1 = ((ACTMessage.ACTItem) other).unit;
        field2 = target.unit;
        break;
    }
    // field1 comes from the tested item, so a null there throws NullPointerException, while a null
    // target field only gives false.
    return field1.equals(field2);
  }
}
