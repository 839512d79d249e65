/*
 * Declares public static int arrays, attrSet1 through attrSet71, and int constants that name
 * single positions within some of them. There are no methods and no instance state. The arrays are
 * built once when the class initializes, and every reader shares those same array objects. A
 * position constant is linked to its array only through its name: the compiler does not tie
 * attrSet10Index4 to attrSet10, so pairing a constant with another array still compiles and reads
 * whatever sits at that offset there. The constants come first, grouped in no fixed order by
 * array, and the arrays follow, numbered upward.
 */
package ui.attrs;

/**
 * Attribute arrays for reading styled attributes, together with the position of each used
 * attribute inside its array ({@code attrSetNIndexK} is position K in {@code attrSetN}).
 */
public abstract class AttrIds {
    /**
     * Each index constant holds exactly the K in its name, so attrSet4Index10 is 10, and this
     * holds for every constant declared here. They are static final ints set from literals, which
     * makes them compile-time constants that callers copy into their own class files. Changing a
     * value or reordering an array therefore means recompiling the code that reads them.
     */
    public static final int attrSet4Index10 = 10;
    /**
     * attrSet10Index4 reads the fifth element of attrSet10. That same value sits at position 0 of
     * attrSet8, attrSet60 and attrSet63, so one value has a different index in each array, and a
     * constant is only correct for the array its name gives.
     */
    public static final int attrSet10Index4 = 4;
    public static final int attrSet19Index1 = 1;
    public static final int attrSet31Index13 = 13;
    public static final int attrSet37Index8 = 8;
    /**
     * attrSet58 has ten elements, and each one is named by a constant from attrSet58Index0 to
     * attrSet58Index9.
     */
    public static final int attrSet58Index3 = 3;
    public static final int attrSet67Index11 = 11;
    public static final int attrSet69Index33 = 33;
    /**
     * attrSet4 has 28 elements, and a constant exists for every position from 0 to 27, split
     * between this run (10 to 27) and the later run that starts at attrSet4Index0. Adding a value
     * anywhere but the end of attrSet4 shifts every later position by one, and each affected
     * constant would have to shift with it.
     */
    public static final int attrSet4Index11 = 11;
    public static final int attrSet10Index5 = 5;
    public static final int attrSet31Index14 = 14;
    public static final int attrSet37Index9 = 9;
    public static final int attrSet58Index4 = 4;
    public static final int attrSet67Index12 = 12;
    public static final int attrSet69Index34 = 34;
    public static final int attrSet4Index12 = 12;
    public static final int attrSet10Index6 = 6;
    /**
     * attrSet20 has 17 elements. Its constants cover 0 to 12 and then 15 and 16, skipping 13 and
     * 14. Those two slots hold the same values that sit at positions 0 and 1 of attrSet41.
     */
    public static final int attrSet20Index0 = 0;
    public static final int attrSet31Index15 = 15;
    public static final int attrSet37Index10 = 10;
    public static final int attrSet58Index5 = 5;
    public static final int attrSet67Index13 = 13;
    public static final int attrSet69Index35 = 35;
    public static final int attrSet4Index13 = 13;
    public static final int attrSet10Index7 = 7;
    public static final int attrSet20Index1 = 1;
    public static final int attrSet31Index16 = 16;
    public static final int attrSet58Index6 = 6;
    public static final int attrSet67Index14 = 14;
    public static final int attrSet69Index36 = 36;
    public static final int attrSet4Index14 = 14;
    public static final int attrSet10Index8 = 8;
    public static final int attrSet20Index2 = 2;
    public static final int attrSet31Index17 = 17;
    public static final int attrSet58Index7 = 7;
    public static final int attrSet67Index15 = 15;
    public static final int attrSet69Index37 = 37;
    public static final int attrSet4Index15 = 15;
    public static final int attrSet10Index9 = 9;
    public static final int attrSet20Index3 = 3;
    public static final int attrSet31Index18 = 18;
    /**
     * attrSet39 holds five values, but constants exist only for positions 0 to 3, so its last
     * slot, position 4, has no name here.
     */
    public static final int attrSet39Index0 = 0;
    public static final int attrSet58Index8 = 8;
    public static final int attrSet67Index16 = 16;
    public static final int attrSet69Index38 = 38;
    public static final int attrSet4Index16 = 16;
    public static final int attrSet10Index10 = 10;
    public static final int attrSet20Index4 = 4;
    public static final int attrSet31Index19 = 19;
    public static final int attrSet39Index1 = 1;
    public static final int attrSet58Index9 = 9;
    public static final int attrSet67Index17 = 17;
    public static final int attrSet69Index39 = 39;
    public static final int attrSet4Index17 = 17;
    public static final int attrSet10Index11 = 11;
    public static final int attrSet20Index5 = 5;
    /**
     * attrSet31 has 24 elements. Position 20 is skipped between attrSet31Index19 and this
     * constant, so attrSet31Index21 still points at element 21 and not at the twenty-first named
     * slot. Index values follow array positions, not the count of constants.
     */
    public static final int attrSet31Index21 = 21;
    public static final int attrSet39Index2 = 2;
    public static final int attrSet67Index18 = 18;
    public static final int attrSet69Index40 = 40;
    public static final int attrSet4Index18 = 18;
    public static final int attrSet10Index12 = 12;
    public static final int attrSet20Index6 = 6;
    public static final int attrSet31Index22 = 22;
    public static final int attrSet39Index3 = 3;
    /**
     * attrSet59 has 11 elements. Its constants name positions 0 to 6 plus 9 and 10, so positions 7
     * and 8 carry no constant.
     */
    public static final int attrSet59Index0 = 0;
    public static final int attrSet67Index19 = 19;
    public static final int attrSet69Index41 = 41;
    public static final int attrSet4Index19 = 19;
    public static final int attrSet10Index13 = 13;
    public static final int attrSet20Index7 = 7;
    public static final int attrSet31Index23 = 23;
    public static final int attrSet59Index1 = 1;
    public static final int attrSet67Index20 = 20;
    public static final int attrSet69Index42 = 42;
    public static final int attrSet4Index20 = 20;
    public static final int attrSet10Index14 = 14;
    public static final int attrSet20Index8 = 8;
    /**
     * attrSet40 holds two values that also appear in attrSet37, at positions 5 and 10 there. The
     * same value is therefore position 0 or 1 here but 5 or 10 in attrSet37.
     */
    public static final int attrSet40Index0 = 0;
    public static final int attrSet59Index2 = 2;
    public static final int attrSet67Index21 = 21;
    public static final int attrSet69Index43 = 43;
    public static final int attrSet4Index21 = 21;
    public static final int attrSet10Index15 = 15;
    public static final int attrSet20Index9 = 9;
    /**
     * attrSet32 and attrSet33 begin with the same two values, so positions 0 and 1 agree between
     * them. From position 2 on their contents differ, and attrSet32 has six elements against eight
     * in attrSet33.
     */
    public static final int attrSet32Index0 = 0;
    public static final int attrSet40Index1 = 1;
    public static final int attrSet59Index3 = 3;
    public static final int attrSet67Index22 = 22;
    public static final int attrSet69Index44 = 44;
    public static final int attrSet4Index22 = 22;
    public static final int attrSet10Index16 = 16;
    public static final int attrSet20Index10 = 10;
    public static final int attrSet32Index1 = 1;
    public static final int attrSet59Index4 = 4;
    public static final int attrSet67Index23 = 23;
    public static final int attrSet69Index45 = 45;
    public static final int attrSet4Index23 = 23;
    public static final int attrSet10Index17 = 17;
    public static final int attrSet20Index11 = 11;
    public static final int attrSet32Index2 = 2;
    /**
     * attrSet41 has two elements, both of which also occur inside larger arrays, for instance at
     * positions 13 and 14 of attrSet20 and at 63 and 64 of attrSet69. These constants are valid
     * only against attrSet41 itself.
     */
    public static final int attrSet41Index0 = 0;
    public static final int attrSet59Index5 = 5;
    public static final int attrSet67Index24 = 24;
    public static final int attrSet69Index46 = 46;
    public static final int attrSet4Index24 = 24;
    public static final int attrSet10Index18 = 18;
    public static final int attrSet20Index12 = 12;
    public static final int attrSet32Index3 = 3;
    public static final int attrSet41Index1 = 1;
    public static final int attrSet59Index6 = 6;
    public static final int attrSet67Index25 = 25;
    public static final int attrSet69Index47 = 47;
    public static final int attrSet4Index25 = 25;
    public static final int attrSet10Index19 = 19;
    /**
     * The jump from attrSet20Index12 to attrSet20Index15 leaves slots 13 and 14 unnamed. Position
     * 15 holds the second-to-last value of the 17-element array, and attrSet20Index16 names the
     * last.
     */
    public static final int attrSet20Index15 = 15;
    public static final int attrSet32Index4 = 4;
    /**
     * attrSet59Index9 follows attrSet59Index6 because positions 7 and 8 have no constant. Position
     * 10, named a few lines further down, is the last element of attrSet59.
     */
    public static final int attrSet59Index9 = 9;
    public static final int attrSet67Index26 = 26;
    public static final int attrSet69Index48 = 48;
    public static final int attrSet4Index26 = 26;
    public static final int attrSet10Index20 = 20;
    public static final int attrSet20Index16 = 16;
    public static final int attrSet32Index5 = 5;
    /**
     * attrSet42 has two elements, and both positions are named by attrSet42Index0 and
     * attrSet42Index1.
     */
    public static final int attrSet42Index0 = 0;
    public static final int attrSet59Index10 = 10;
    public static final int attrSet69Index49 = 49;
    public static final int attrSet4Index27 = 27;
    public static final int attrSet10Index21 = 21;
    public static final int attrSet42Index1 = 1;
    /**
     * attrSet68 has a single element, so 0 is its only valid position, and any larger index would
     * run past the end of the array.
     */
    public static final int attrSet68Index0 = 0;
    public static final int attrSet69Index50 = 50;
    public static final int attrSet10Index22 = 22;
    /**
     * attrSet21 has a single element, the same value found at position 0 of attrSet19.
     * attrSet21Index0 and attrSet19Index0 therefore read the same value from different arrays.
     */
    public static final int attrSet21Index0 = 0;
    public static final int attrSet33Index0 = 0;
    /**
     * attrSet60 has eight elements. Its constants cover positions 2 to 6, and positions 0, 1 and 7
     * have none.
     */
    public static final int attrSet60Index2 = 2;
    public static final int attrSet69Index51 = 51;
    public static final int attrSet10Index23 = 23;
    /**
     * attrSet33 has eight elements, but only positions 0, 2, 4 and 7 are named. Positions 1, 3, 5
     * and 6 have no constant in this class.
     */
    public static final int attrSet33Index2 = 2;
    public static final int attrSet60Index3 = 3;
    /**
     * attrSet69 is the largest array here, with 75 elements, so valid positions run from 0 to 74.
     * Constants exist for every one of them except 63 and 64.
     */
    public static final int attrSet69Index0 = 0;
    public static final int attrSet69Index52 = 52;
    public static final int attrSet10Index24 = 24;
    public static final int attrSet33Index4 = 4;
    /**
     * attrSet44 has five elements, and each position from 0 to 4 is named.
     */
    public static final int attrSet44Index0 = 0;
    public static final int attrSet60Index4 = 4;
    public static final int attrSet69Index1 = 1;
    public static final int attrSet69Index53 = 53;
    public static final int attrSet10Index25 = 25;
    public static final int attrSet33Index7 = 7;
    public static final int attrSet44Index1 = 1;
    public static final int attrSet60Index5 = 5;
    public static final int attrSet69Index2 = 2;
    public static final int attrSet69Index54 = 54;
    /**
     * attrSet8 has 25 elements. Its first five values equal the first five of attrSet60, so the
     * two arrays agree at positions 0 to 4, although only attrSet8 names all of them. Position 23
     * is the one slot of attrSet8 with no constant.
     */
    public static final int attrSet8Index0 = 0;
    public static final int attrSet10Index26 = 26;
    public static final int attrSet24Index0 = 0;
    public static final int attrSet44Index2 = 2;
    public static final int attrSet60Index6 = 6;
    public static final int attrSet69Index3 = 3;
    public static final int attrSet69Index55 = 55;
    public static final int attrSet8Index1 = 1;
    public static final int attrSet10Index27 = 27;
    public static final int attrSet24Index1 = 1;
    /**
     * attrSet34 has 11 elements, and its constants start at 1. Positions 0 and 6 are the two slots
     * that carry no constant.
     */
    public static final int attrSet34Index1 = 1;
    public static final int attrSet44Index3 = 3;
    public static final int attrSet69Index4 = 4;
    public static final int attrSet69Index56 = 56;
    public static final int attrSet8Index2 = 2;
    public static final int attrSet10Index28 = 28;
    public static final int attrSet24Index2 = 2;
    public static final int attrSet34Index2 = 2;
    public static final int attrSet44Index4 = 4;
    public static final int attrSet69Index5 = 5;
    public static final int attrSet69Index57 = 57;
    public static final int attrSet8Index3 = 3;
    public static final int attrSet10Index29 = 29;
    public static final int attrSet34Index3 = 3;
    public static final int attrSet69Index6 = 6;
    public static final int attrSet69Index58 = 58;
    public static final int attrSet8Index4 = 4;
    public static final int attrSet10Index30 = 30;
    public static final int attrSet34Index4 = 4;
    /**
     * attrSet45 has three elements, named 0 to 2. Its first value also opens attrSet10 and
     * attrSet70.
     */
    public static final int attrSet45Index0 = 0;
    /**
     * attrSet63 has ten elements, and a constant exists for each position from 0 to 9.
     */
    public static final int attrSet63Index0 = 0;
    public static final int attrSet69Index7 = 7;
    public static final int attrSet69Index59 = 59;
    /**
     * attrSet1 has nine elements, and there is a constant for each position from 0 to 8.
     */
    public static final int attrSet1Index0 = 0;
    public static final int attrSet8Index5 = 5;
    public static final int attrSet10Index31 = 31;
    public static final int attrSet34Index5 = 5;
    public static final int attrSet45Index1 = 1;
    public static final int attrSet63Index1 = 1;
    public static final int attrSet69Index8 = 8;
    public static final int attrSet69Index60 = 60;
    public static final int attrSet1Index1 = 1;
    public static final int attrSet8Index6 = 6;
    public static final int attrSet10Index32 = 32;
    public static final int attrSet34Index7 = 7;
    public static final int attrSet45Index2 = 2;
    public static final int attrSet63Index2 = 2;
    public static final int attrSet69Index9 = 9;
    public static final int attrSet69Index61 = 61;
    public static final int attrSet1Index2 = 2;
    public static final int attrSet8Index7 = 7;
    public static final int attrSet10Index33 = 33;
    public static final int attrSet34Index8 = 8;
    public static final int attrSet63Index3 = 3;
    public static final int attrSet69Index10 = 10;
    public static final int attrSet69Index62 = 62;
    public static final int attrSet1Index3 = 3;
    public static final int attrSet8Index8 = 8;
    public static final int attrSet10Index34 = 34;
    public static final int attrSet34Index9 = 9;
    public static final int attrSet63Index4 = 4;
    public static final int attrSet69Index11 = 11;
    /**
     * attrSet69Index65 follows attrSet69Index62 because slots 63 and 64 are unnamed. Those two
     * slots hold the values that make up attrSet41.
     */
    public static final int attrSet69Index65 = 65;
    public static final int attrSet1Index4 = 4;
    public static final int attrSet8Index9 = 9;
    public static final int attrSet10Index35 = 35;
    /**
     * attrSet30 has seven elements, and every position from 0 to 6 is named.
     */
    public static final int attrSet30Index0 = 0;
    public static final int attrSet34Index10 = 10;
    /**
     * attrSet47 has five elements, and each position from 0 to 4 has a constant.
     */
    public static final int attrSet47Index0 = 0;
    public static final int attrSet63Index5 = 5;
    public static final int attrSet69Index12 = 12;
    public static final int attrSet69Index66 = 66;
    public static final int attrSet1Index5 = 5;
    public static final int attrSet8Index10 = 10;
    public static final int attrSet10Index36 = 36;
    public static final int attrSet30Index1 = 1;
    public static final int attrSet47Index1 = 1;
    public static final int attrSet63Index6 = 6;
    public static final int attrSet69Index13 = 13;
    public static final int attrSet69Index67 = 67;
    public static final int attrSet1Index6 = 6;
    public static final int attrSet8Index11 = 11;
    public static final int attrSet10Index37 = 37;
    public static final int attrSet30Index2 = 2;
    /**
     * attrSet35 has ten elements, and each position from 0 to 9 is named.
     */
    public static final int attrSet35Index0 = 0;
    public static final int attrSet47Index2 = 2;
    public static final int attrSet63Index7 = 7;
    public static final int attrSet69Index14 = 14;
    public static final int attrSet69Index68 = 68;
    public static final int attrSet1Index7 = 7;
    public static final int attrSet8Index12 = 12;
    /**
     * attrSet10Index39 follows attrSet10Index37 because position 38 of attrSet10 carries no
     * constant. Position 2 is the array's other unnamed slot.
     */
    public static final int attrSet10Index39 = 39;
    public static final int attrSet30Index3 = 3;
    public static final int attrSet35Index1 = 1;
    public static final int attrSet47Index3 = 3;
    public static final int attrSet63Index8 = 8;
    public static final int attrSet69Index15 = 15;
    public static final int attrSet69Index69 = 69;
    public static final int attrSet1Index8 = 8;
    public static final int attrSet8Index13 = 13;
    public static final int attrSet10Index40 = 40;
    public static final int attrSet30Index4 = 4;
    public static final int attrSet35Index2 = 2;
    public static final int attrSet47Index4 = 4;
    public static final int attrSet63Index9 = 9;
    public static final int attrSet69Index16 = 16;
    public static final int attrSet69Index70 = 70;
    public static final int attrSet8Index14 = 14;
    public static final int attrSet10Index41 = 41;
    public static final int attrSet30Index5 = 5;
    public static final int attrSet35Index3 = 3;
    public static final int attrSet69Index17 = 17;
    public static final int attrSet69Index71 = 71;
    public static final int attrSet8Index15 = 15;
    public static final int attrSet30Index6 = 6;
    public static final int attrSet35Index4 = 4;
    public static final int attrSet64Index0 = 0;
    public static final int attrSet69Index18 = 18;
    public static final int attrSet69Index72 = 72;
    public static final int attrSet3Index0 = 0;
    public static final int attrSet8Index16 = 16;
    public static final int attrSet35Index5 = 5;
    public static final int attrSet69Index19 = 19;
    /**
     * attrSet69Index74 names the last element of attrSet69: 75 elements give a top index of 74, so
     * no larger index can be read.
     */
    public static final int attrSet69Index73 = 73;
    public static final int attrSet3Index1 = 1;
    public static final int attrSet8Index17 = 17;
    public static final int attrSet31Index0 = 0;
    public static final int attrSet35Index6 = 6;
    public static final int attrSet69Index20 = 20;
    public static final int attrSet69Index74 = 74;
    public static final int attrSet3Index2 = 2;
    public static final int attrSet8Index18 = 18;
    public static final int attrSet13Index0 = 0;
    public static final int attrSet31Index1 = 1;
    public static final int attrSet35Index7 = 7;
    public static final int attrSet69Index21 = 21;
    public static final int attrSet8Index19 = 19;
    public static final int attrSet13Index1 = 1;
    public static final int attrSet31Index2 = 2;
    public static final int attrSet35Index8 = 8;
    /**
     * attrSet52 holds one value, the same one found at position 1 of attrSet14. Its single
     * constant is therefore 0, while the matching constant for attrSet14 is 1.
     */
    public static final int attrSet52Index0 = 0;
    public static final int attrSet67Index0 = 0;
    public static final int attrSet69Index22 = 22;
    /**
     * attrSet70 has three elements, and there is a constant for each position from 0 to 2.
     */
    public static final int attrSet70Index0 = 0;
    public static final int attrSet4Index0 = 0;
    public static final int attrSet8Index20 = 20;
    public static final int attrSet31Index3 = 3;
    public static final int attrSet35Index9 = 9;
    public static final int attrSet67Index1 = 1;
    public static final int attrSet69Index23 = 23;
    public static final int attrSet70Index1 = 1;
    public static final int attrSet4Index1 = 1;
    public static final int attrSet8Index21 = 21;
    public static final int attrSet14Index0 = 0;
    public static final int attrSet31Index4 = 4;
    public static final int attrSet67Index2 = 2;
    public static final int attrSet69Index24 = 24;
    public static final int attrSet70Index2 = 2;
    public static final int attrSet4Index2 = 2;
    public static final int attrSet8Index22 = 22;
    public static final int attrSet14Index1 = 1;
    public static final int attrSet31Index5 = 5;
    public static final int attrSet67Index3 = 3;
    public static final int attrSet69Index25 = 25;
    public static final int attrSet4Index3 = 3;
    public static final int attrSet8Index24 = 24;
    public static final int attrSet14Index2 = 2;
    public static final int attrSet31Index6 = 6;
    /**
     * attrSet37 has 11 elements. Its constants name 0 to 4 and 6 to 10, skipping 5, whose value
     * also appears at position 0 of attrSet40.
     */
    public static final int attrSet37Index0 = 0;
    public static final int attrSet55Index0 = 0;
    public static final int attrSet67Index4 = 4;
    public static final int attrSet69Index26 = 26;
    public static final int attrSet4Index4 = 4;
    public static final int attrSet31Index7 = 7;
    public static final int attrSet37Index1 = 1;
    public static final int attrSet67Index5 = 5;
    public static final int attrSet69Index27 = 27;
    public static final int attrSet4Index5 = 5;
    /**
     * attrSet9 has 11 elements, but only its first position is named by a constant here.
     */
    public static final int attrSet9Index0 = 0;
    public static final int attrSet31Index8 = 8;
    public static final int attrSet37Index2 = 2;
    public static final int attrSet67Index6 = 6;
    public static final int attrSet69Index28 = 28;
    public static final int attrSet4Index6 = 6;
    public static final int attrSet31Index9 = 9;
    public static final int attrSet37Index3 = 3;
    public static final int attrSet67Index7 = 7;
    public static final int attrSet69Index29 = 29;
    public static final int attrSet4Index7 = 7;
    /**
     * attrSet10 has 42 elements, with constants for positions 0, 1 and 3 to 41 except 38. The
     * highest, attrSet10Index41, reads its last element.
     */
    public static final int attrSet10Index0 = 0;
    public static final int attrSet31Index10 = 10;
    public static final int attrSet37Index4 = 4;
    public static final int attrSet58Index0 = 0;
    public static final int attrSet67Index8 = 8;
    public static final int attrSet69Index30 = 30;
    public static final int attrSet4Index8 = 8;
    public static final int attrSet10Index1 = 1;
    public static final int attrSet31Index11 = 11;
    public static final int attrSet37Index6 = 6;
    public static final int attrSet58Index1 = 1;
    public static final int attrSet67Index9 = 9;
    public static final int attrSet69Index31 = 31;
    public static final int attrSet4Index9 = 9;
    public static final int attrSet10Index3 = 3;
    public static final int attrSet19Index0 = 0;
    public static final int attrSet31Index12 = 12;
    public static final int attrSet37Index7 = 7;
    public static final int attrSet58Index2 = 2;
    public static final int attrSet67Index10 = 10;
    /**
     * attrSet69Index32 is the last index constant; every field after it is an array.
     */
    public static final int attrSet69Index32 = 32;
    /**
     * attrSet1 lists its nine values in ascending order, and each index constant depends on that
     * order. Inserting a value anywhere but the end moves every later element away from the
     * constants that name it. final fixes only the field's reference, not the elements. Every
     * reader shares this one array object, so a write to any slot would be seen everywhere.
     */
    public static final int[] attrSet1 = new int[]{16842964, 16843919, 16844096, 2130969042, 2130969071, 2130969377, 2130969378, 2130969379, 2130969789};
    /**
     * No attrSet2IndexK constant is declared, so none of this array's four positions has a name in
     * this class.
     */
    public static final int[] attrSet2 = new int[]{2130969780, 2130969781, 2130969785, 2130969786};
    public static final int[] attrSet3 = new int[]{2130969373, 2130969374, 2130969375};
    /**
     * attrSet4 has 28 elements, and every one of them is named, by attrSet4Index0 through
     * attrSet4Index27.
     */
    public static final int[] attrSet4 = new int[]{2130968641, 2130968653, 2130968663, 2130968664, 2130968665, 2130968666, 2130968667, 2130968668, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130969213, 2130969214, 2130969297, 2130969472, 2130969476, 2130969559, 2130969561, 2130970042, 2130970043};
    public static final int[] attrSet5 = new int[]{16843065, 2130969198, 2130969237, 2130969241, 2130969246, 2130969486, 2130969732, 2130969734, 2130969991, 2130969994, 2130970011, 2130970052, 2130970058, 2130970060, 2130970061, 2130970062};
    public static final int[] attrSet6 = new int[]{2130968619, 2130968661, 2130969042, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969202, 2130969482, 2130969551, 2130969573, 2130969575, 2130969576, 2130969674};
    public static final int[] attrSet7 = new int[]{16843072, 2130968906, 2130969260, 2130969708, 2130969719};
    /**
     * Positions 22 and 23 hold the two values that make up attrSet41. attrSet8Index22 names the
     * first of them, and the second has no constant.
     */
    public static final int[] attrSet8 = new int[]{16843039, 16843040, 16843840, 2130968661, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968694, 2130968695, 2130968696, 2130968697, 2130969175, 2130969410, 2130969411, 2130969412, 2130969573, 2130969575, 2130969576, 2130969580, 2130969708, 2130969719, 2130969731};
    /**
     * attrSet9 has 11 elements, and only position 0 has a constant. Naming any other slot would
     * need a new constant whose value equals that slot's position.
     */
    public static final int[] attrSet9 = new int[]{2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764};
    /**
     * attrSet10 starts with seven of the smaller values, and the remaining 35 come from the larger
     * group. Positions 2 and 38 are the slots without constants.
     */
    public static final int[] attrSet10 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968774, 2130968775, 2130968779, 2130968780, 2130968783, 2130968784, 2130968785, 2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968792, 2130968793, 2130968798, 2130968799, 2130968800, 2130968802, 2130968817, 2130968818, 2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130969059, 2130969199, 2130969217, 2130969222, 2130969676, 2130969708, 2130969719, 2130969737, 2130969910, 2130969925};
    public static final int[] attrSet11 = new int[]{2130968773, 2130968794, 2130968795, 2130968796, 2130969703, 2130969749, 2130969750};
    public static final int[] attrSet12 = new int[]{2130969236, 2130969239, 2130969242, 2130969244, 2130969245};
    public static final int[] attrSet13 = new int[]{2130968813, 2130968816};
    public static final int[] attrSet14 = new int[]{2130968814, 2130969444, 2130969704};
    /**
     * attrSet15 has 33 elements, and no attrSet15IndexK constant is declared for any of them.
     */
    public static final int[] attrSet15 = new int[]{2130968829, 2130968830, 2130968831, 2130968832, 2130968833, 2130968834, 2130968948, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969104, 2130969170, 2130969475, 2130969685, 2130969687, 2130969790, 2130969802, 2130969804, 2130969960, 2130969962, 2130969963, 2130969970, 2130969971, 2130969974, 2130969978};
    public static final int[] attrSet16 = new int[]{2130969311, 2130969312};
    public static final int[] attrSet17 = new int[]{2130968661, 2130969573, 2130969580};
    public static final int[] attrSet18 = new int[]{2130968828, 2130969042, 2130969094, 2130969095, 2130969199, 2130969737, 2130969741};
    public static final int[] attrSet19 = new int[]{2130968685, 2130968686};
    /**
     * attrSet20 and attrSet69 start with the same value at position 0, and so do attrSet32,
     * attrSet33 and attrSet61. attrSet20Index0 and attrSet69Index0 therefore read equal values
     * from different arrays.
     */
    public static final int[] attrSet20 = new int[]{16842766, 2130968661, 2130968662, 2130968701, 2130969042, 2130969059, 2130969112, 2130969113, 2130969199, 2130969215, 2130969474, 2130969651, 2130969676, 2130969708, 2130969719, 2130969737, 2130970034};
    public static final int[] attrSet21 = new int[]{2130968685};
    public static final int[] attrSet22 = new int[]{2130968661, 2130969408, 2130969410, 2130969411, 2130969412};
    public static final int[] attrSet23 = new int[]{2130969210, 2130969382};
    public static final int[] attrSet24 = new int[]{16843017, 16843264, 2130969172};
    public static final int[] attrSet25 = new int[]{2130969408, 2130969410, 2130969411, 2130969412, 2130969573, 2130969575, 2130969576, 2130969578, 2130969580};
    public static final int[] attrSet26 = new int[]{2130969235, 2130969243, 2130970007, 2130970009, 2130970010};
    public static final int[] attrSet27 = new int[]{2130968914, 2130968915, 2130968930, 2130969241, 2130969245};
    public static final int[] attrSet28 = new int[]{2130968654, 2130968655, 2130968656, 2130968657, 2130968661};
    public static final int[] attrSet29 = new int[]{2130969413, 2130969414, 2130969415, 2130969416, 2130969417, 2130969418};
    public static final int[] attrSet30 = new int[]{16843296, 16843916, 2130969034, 2130969744, 2130969745, 2130969746, 2130969747};
    /**
     * attrSet31 has 24 elements. Its seven smaller values come first, at positions 0 to 6, and
     * position 20 is the one slot without a constant.
     */
    public static final int[] attrSet31 = new int[]{16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968661, 2130968662, 2130968958, 2130969042, 2130969216, 2130969218, 2130969220, 2130969221, 2130969223, 2130969224, 2130969569, 2130969676, 2130969708, 2130969719, 2130969792, 2130969793, 2130969977};
    public static final int[] attrSet32 = new int[]{16842766, 16843027, 2130968734, 2130969248, 2130969708, 2130969719};
    public static final int[] attrSet33 = new int[]{16842766, 16843027, 2130968772, 2130969248, 2130969703, 2130969708, 2130969719, 2130969750};
    public static final int[] attrSet34 = new int[]{16843277, 2130968661, 2130968988, 2130968989, 2130968990, 2130968991, 2130969557, 2130969661, 2130970074, 2130970075, 2130970076};
    public static final int[] attrSet35 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969257, 2130969271, 2130969272, 2130969279, 2130969280, 2130969285};
    public static final int[] attrSet36 = new int[]{16843237, 2130968749, 2130968774, 2130968776, 2130968777, 2130968778, 2130968779, 2130969676, 2130969708, 2130969719, 2130969782, 2130969792, 2130969793};
    /**
     * attrSet37 has 11 elements, and its sixth and last values are the two that form attrSet40.
     */
    public static final int[] attrSet37 = new int[]{16843015, 2130968726, 2130968728, 2130968730, 2130968731, 2130968737, 2130968765, 2130968781, 2130969060, 2130969067, 2130970036};
    public static final int[] attrSet38 = new int[]{2130969783, 2130969784};
    public static final int[] attrSet39 = new int[]{2130969008, 2130969010, 2130969011, 2130969013, 2130969299};
    public static final int[] attrSet40 = new int[]{2130968737, 2130970036};
    /**
     * Both positions of attrSet41 are named by attrSet41Index0 and attrSet41Index1. The same pair
     * of values appears inside attrSet8, attrSet20, attrSet31, attrSet59, attrSet60 and attrSet69
     * at positions that differ from array to array.
     */
    public static final int[] attrSet41 = new int[]{2130969708, 2130969719};
    public static final int[] attrSet42 = new int[]{2130968987, 2130969791};
    public static final int[] attrSet43 = new int[]{2130969935, 2130969936, 2130969937, 2130969938, 2130969996, 2130969997, 2130969998};
    public static final int[] attrSet44 = new int[]{16843958, 16844144, 16844159, 2130969168, 2130969381};
    public static final int[] attrSet45 = new int[]{16842804, 16844159, 2130969381};
    public static final int[] attrSet46 = new int[]{2130968661, 2130968815, 2130969288};
    public static final int[] attrSet47 = new int[]{2130969402, 2130969404, 2130969551, 2130969803, 2130969961};
    public static final int[] attrSet48 = new int[]{16843093, 16843097, 16843173, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969079, 2130969093, 2130969409, 2130969708};
    public static final int[] attrSet49 = new int[]{2130968614, 2130968661, 2130969042, 2130969211, 2130969212, 2130969219, 2130969255, 2130969256, 2130969258, 2130969261, 2130969263, 2130969264, 2130969268, 2130969269, 2130969270, 2130969282, 2130969283, 2130969284, 2130969285, 2130969292, 2130969293, 2130969296, 2130969479, 2130969481};
    public static final int[] attrSet50 = new int[]{2130968827, 2130968939, 2130969071, 2130969078, 2130969080, 2130969081, 2130969191, 2130969192, 2130969266, 2130969278, 2130969483, 2130969573, 2130969578, 2130969580, 2130969688, 2130969708, 2130969719, 2130969799};
    /**
     * attrSet51 has 38 elements, and no attrSet51IndexK constant is declared for it.
     */
    public static final int[] attrSet51 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968704, 2130969010, 2130969011, 2130969032, 2130969042, 2130969056, 2130969191, 2130969256, 2130969259, 2130969262, 2130969263, 2130969264, 2130969265, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969281, 2130969283, 2130969285, 2130969286, 2130969481, 2130969708, 2130969719, 2130969777, 2130969795, 2130969796, 2130969797, 2130969798, 2130969986};
    public static final int[] attrSet52 = new int[]{2130969444};
    public static final int[] attrSet53 = new int[]{2130969487, 2130970041};
    public static final int[] attrSet54 = new int[]{2130969250};
    public static final int[] attrSet55 = new int[]{2130968693};
    public static final int[] attrSet56 = new int[]{16842804, 16843039, 16843087, 16843088, 2130968661, 2130968996, 2130968998, 2130969042, 2130969171, 2130969200, 2130969377, 2130969378, 2130969551, 2130969792, 2130969793, 2130969907, 2130969959};
    public static final int[] attrSet57 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968631, 2130968632, 2130968644, 2130968651, 2130968661, 2130968817, 2130968905, 2130968997, 2130969176, 2130969191, 2130969200, 2130969225, 2130969304, 2130969657, 2130969658, 2130969690, 2130969691, 2130969693, 2130969800, 2130969811, 2130970035, 2130970050};
    public static final int[] attrSet58 = new int[]{2130968953, 2130968954, 2130968955, 2130968956, 2130968957, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963};
    /**
     * Positions 7 and 8 of attrSet59 hold the same pair that makes up attrSet41, and they are the
     * slots of attrSet59 without constants.
     */
    public static final int[] attrSet59 = new int[]{2130968940, 2130968941, 2130968942, 2130968943, 2130968944, 2130968945, 2130968946, 2130969708, 2130969719, 2130969792, 2130969793};
    /**
     * Positions 6 and 7 of attrSet60 hold that same pair. Position 6 is named by attrSet60Index6,
     * while position 7 is not, and neither are positions 0 and 1.
     */
    public static final int[] attrSet60 = new int[]{16843039, 16843040, 16843840, 2130968661, 2130968687, 2130968952, 2130969708, 2130969719};
    public static final int[] attrSet61 = new int[]{16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968766, 2130969189, 2130969190, 2130969291, 2130969294, 2130969488, 2130969932, 2130969933, 2130969934, 2130969939, 2130969940, 2130969941, 2130969945, 2130969946, 2130969947, 2130969948, 2130969949, 2130969953, 2130969954, 2130969955, 2130969956, 2130969991, 2130969992, 2130969993, 2130969995, 2130969999, 2130970000, 2130970001, 2130970002, 2130970003, 2130970004, 2130970005, 2130970006, 2130970008, 2130970010};
    public static final int[] attrSet62 = new int[]{2130969753, 2130969754, 2130969755};
    public static final int[] attrSet63 = new int[]{16843039, 2130968612, 2130968634, 2130968658, 2130968661, 2130968662, 2130969042, 2130969470, 2130969708, 2130969719};
    public static final int[] attrSet64 = new int[]{2130970063};
    public static final int[] attrSet65 = new int[]{2130970036};
    public static final int[] attrSet66 = new int[]{16842754, 16842994, 16843087};
    /**
     * attrSet67 has 27 elements, and each one is named by a constant from attrSet67Index0 to
     * attrSet67Index26.
     */
    public static final int[] attrSet67 = new int[]{2130969816, 2130969817, 2130969818, 2130969819, 2130969820, 2130969821, 2130969822, 2130969823, 2130969824, 2130969825, 2130969826, 2130969827, 2130969828, 2130969829, 2130969830, 2130969831, 2130969832, 2130969833, 2130969834, 2130969835, 2130969836, 2130969837, 2130969839, 2130969840, 2130969842, 2130969843, 2130969844};
    public static final int[] attrSet68 = new int[]{2130969915};
    /**
     * attrSet69 has 75 elements. Positions 63 and 64 hold the pair that forms attrSet41 and are
     * the only slots without constants, so the named indices jump from 62 to 65.
     */
    public static final int[] attrSet69 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130968974, 2130968975, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969068, 2130969069, 2130969077, 2130969194, 2130969195, 2130969196, 2130969197, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969586, 2130969587, 2130969588, 2130969589, 2130969590, 2130969600, 2130969601, 2130969602, 2130969647, 2130969648, 2130969649, 2130969708, 2130969719, 2130969770, 2130969771, 2130969772, 2130969773, 2130969774, 2130969775, 2130969776, 2130969808, 2130969809, 2130969810};
    /**
     * attrSet70 has three elements. Its first value also opens attrSet10, attrSet45, attrSet56,
     * attrSet57 and attrSet71, each at its own position 0.
     */
    public static final int[] attrSet70 = new int[]{16842804, 2130969057, 2130969058};
    /**
     * No attrSet71IndexK constant is declared, so the array's nine positions have no names in this
     * class.
     */
    public static final int[] attrSet71 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968661, 2130969736};
}
