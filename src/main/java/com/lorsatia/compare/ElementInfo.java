package com.lorsatia.compare;

import java.util.Map;
import java.util.Set;

public interface ElementInfo extends DiffNode
{
String reset ();
Set popMark ();
Map hasMarks ();
String getRoot();
String getLocalName();
String getName2();
String finish();
String size();
}
