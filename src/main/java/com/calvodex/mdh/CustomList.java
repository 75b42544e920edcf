package com.calvodex.mdh;

import java.util.ArrayList;

/**
 * A list of ids (for example the owners of a portal).
 */
public class CustomList<E> extends ArrayList<E> {
}
