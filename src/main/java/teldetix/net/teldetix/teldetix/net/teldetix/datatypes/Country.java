/*
 * Maps integer codes to country names in a static table and wraps each pair as a Country value
 * that sorts by name. The table is filled once when the class loads. getAllCountries walks its
 * entries and turns each one into a new Country, so the returned list follows HashMap order, not
 * name or code order, and callers sort it with the natural ordering. Operator extends Country, and
 * compareCodes switches to operator names when the compared object is an Operator, so one
 * comparison serves lists of either kind.
 */
package teldetix.net.teldetix.teldetix.net.teldetix.datatypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Natural ordering is by countryName, or by operatorName for Operator pairs, so it agrees with
 * neither mcc nor equals, which is not overridden. Two entries with the same name, such as the 234
 * and 235 United Kingdom rows, compare as 0 while staying distinct objects.
 */
public class Country implements Comparable{
  /**
   * A raw HashMap keyed by autoboxed Integer with String values. It is public, static and mutable,
   * so an entry put here later also appears in getAllCountries. A put on a key that already exists
   * replaces the earlier name rather than adding a second one.
   */
  public static HashMap countryNames;

  //static block
  static{
    // Runs once during class initialization, before any static method or constructor of Country or
    // Operator can run, so getAllCountries never sees a partly filled table.
    countryNames = new HashMap();
    // Keys are int literals boxed to Integer, so a lookup must use an int or Integer key. A Long
    // or String key with the same digits finds nothing.
    countryNames.put(202, "Greece");
    countryNames.put(204, "Netherlands");
    countryNames.put(206, "Belgium");
    countryNames.put(208, "France");
    countryNames.put(212, "Monaco");
    countryNames.put(213, "Andorra");
    countryNames.put(214, "Spain");
    countryNames.put(216, "Hungary");
    countryNames.put(218, "Bosnia and Herzegovina");
    countryNames.put(219, "Croatia");
    countryNames.put(220, "Serbia");
    countryNames.put(221, "Kosovo");
    countryNames.put(222, "Italy");
    countryNames.put(225, "Vatican City State");
    countryNames.put(226, "Romania");
    countryNames.put(228, "Switzerland");
    countryNames.put(230, "Czech Republic");
    countryNames.put(231, "Slovakia");
    countryNames.put(232, "Austria");
    // Several keys may share one name. Here 234 and 235 both give United Kingdom, so
    // getAllCountries yields two Country objects with that name and different mcc values.
    countryNames.put(234, "United Kingdom");
    countryNames.put(235, "United Kingdom");
    countryNames.put(238, "Denmark");
    countryNames.put(240, "Sweden");
    countryNames.put(242, "Norway");
    countryNames.put(244, "Finland");
    countryNames.put(246, "Lithuania");
    countryNames.put(247, "Latvia");
    countryNames.put(248, "Estonia");
    countryNames.put(250, "Russian Federation");
    countryNames.put(255, "Ukraine");
    countryNames.put(257, "Belarus");
    countryNames.put(259, "Moldova");
    countryNames.put(260, "Poland");
    countryNames.put(262, "Germany");
    countryNames.put(266, "Gibraltar");
    countryNames.put(268, "Portugal");
    countryNames.put(270, "Luxembourg");
    countryNames.put(272, "Ireland");
    countryNames.put(274, "Iceland");
    countryNames.put(276, "Albania");
    countryNames.put(278, "Malta");
    countryNames.put(280, "Cyprus");
    countryNames.put(282, "Georgia");
    countryNames.put(283, "Armenia");
    countryNames.put(284, "Bulgaria");
    countryNames.put(286, "Turkey");
    countryNames.put(288, "Faroe Islands");
    countryNames.put(290, "Greenland");
    countryNames.put(292, "San Marino");
    countryNames.put(293, "Slovenia");
    countryNames.put(294, "Republic of Macedonia");
    countryNames.put(295, "Liechtenstein");
    countryNames.put(297, "Montenegro");
    countryNames.put(302, "Canada");
    countryNames.put(308, "Saint Pierre and Miquelon");
    // Keys 310 through 316 map to the same name. The map only supports lookup by key, so finding
    // every code for a name needs a full scan of the entries.
    countryNames.put(310, "United States of America");
    countryNames.put(311, "United States of America");
    countryNames.put(312, "United States of America");
    countryNames.put(313, "United States of America");
    countryNames.put(314, "United States of America");
    countryNames.put(315, "United States of America");
    countryNames.put(316, "United States of America");
    countryNames.put(330, "Puerto Rico");
    countryNames.put(332, "United States Virgin Islands");
    countryNames.put(334, "Mexico");
    countryNames.put(338, "Jamaica");
    countryNames.put(340, "Guadeloupe");
    countryNames.put(340, "Martinique");
    countryNames.put(342, "Barbados");
    countryNames.put(344, "Antigua and Barbuda");
    countryNames.put(346, "Cayman Islands");
    countryNames.put(348, "British Virgin Islands");
    countryNames.put(350, "Bermuda");
    countryNames.put(352, "Grenada");
    countryNames.put(354, "Montserrat");
    countryNames.put(356, "Saint Kitts and Nevis");
    countryNames.put(358, "Saint Lucia");
    countryNames.put(360, "Saint Vincent and the Grenadines");
    countryNames.put(362, "Netherlands Antilles");
    countryNames.put(363, "Aruba");
    countryNames.put(364, "Bahamas");
    countryNames.put(365, "Anguilla");
    countryNames.put(366, "Dominica");
    countryNames.put(368, "Cuba");
    countryNames.put(370, "Dominican Republic");
    countryNames.put(372, "Haiti");
    countryNames.put(374, "Trinidad and Tobago");
    countryNames.put(376, "Turks and Caicos Islands");
    countryNames.put(400, "Azerbaijani Republic");
    countryNames.put(401, "Kazakhstan");
    countryNames.put(402, "Bhutan");
    countryNames.put(404, "India");
    countryNames.put(405, "India");
    countryNames.put(410, "Pakistan");
    countryNames.put(412, "Afghanistan");
    countryNames.put(413, "Sri Lanka");
    countryNames.put(414, "Myanmar");
    countryNames.put(415, "Lebanon");
    countryNames.put(416, "Jordan");
    countryNames.put(417, "Syria");
    countryNames.put(418, "Iraq");
    countryNames.put(419, "Kuwait");
    countryNames.put(420, "Saudi Arabia");
    countryNames.put(421, "Yemen");
    countryNames.put(422, "Oman");
    countryNames.put(423, "Palestine");
    countryNames.put(424, "United Arab Emirates");
    countryNames.put(425, "Israel");
    countryNames.put(426, "Bahrain");
    countryNames.put(427, "Qatar");
    countryNames.put(428, "Mongolia");
    countryNames.put(429, "Nepal");
    countryNames.put(430, "United Arab Emirates");
    countryNames.put(431, "United Arab Emirates");
    countryNames.put(432, "Iran");
    countryNames.put(434, "Uzbekistan");
    countryNames.put(436, "Tajikistan");
    countryNames.put(437, "Kyrgyz Republic");
    countryNames.put(438, "Turkmenistan");
    countryNames.put(440, "Japan");
    countryNames.put(441, "Japan");
    countryNames.put(450, "Korea, South");
    countryNames.put(452, "Viet Nam");
    countryNames.put(454, "Hong Kong");
    countryNames.put(455, "Macau");
    countryNames.put(456, "Cambodia");
    countryNames.put(457, "Laos");
    countryNames.put(460, "China");
    countryNames.put(461, "China");
    countryNames.put(466, "Taiwan");
    countryNames.put(467, "Korea, North");
    countryNames.put(470, "Bangladesh");
    countryNames.put(472, "Maldives");
    countryNames.put(502, "Malaysia");
    countryNames.put(505, "Australia");
    countryNames.put(510, "Indonesia");
    countryNames.put(514, "East Timor");
    countryNames.put(515, "Philippines");
    countryNames.put(520, "Thailand");
    countryNames.put(525, "Singapore");
    countryNames.put(528, "Brunei Darussalam");
    countryNames.put(530, "New Zealand");
    countryNames.put(534, "Northern Mariana Islands");
    countryNames.put(535, "Guam");
    countryNames.put(536, "Nauru");
    countryNames.put(537, "Papua New Guinea");
    countryNames.put(539, "Tonga");
    countryNames.put(540, "Solomon Islands");
    countryNames.put(541, "Vanuatu");
    countryNames.put(542, "Fiji");
    countryNames.put(543, "Wallis and Futuna");
    countryNames.put(544, "American Samoa");
    countryNames.put(545, "Kiribati");
    countryNames.put(546, "New Caledonia");
    countryNames.put(547, "French Polynesia");
    countryNames.put(548, "Cook Islands");
    countryNames.put(549, "Samoa");
    countryNames.put(550, "Federated States of Micronesia");
    countryNames.put(551, "Marshall Islands");
    countryNames.put(552, "Palau");
    countryNames.put(602, "Egypt");
    countryNames.put(603, "Algeria");
    countryNames.put(604, "Morocco");
    countryNames.put(605, "Tunisia");
    countryNames.put(606, "Libya");
    countryNames.put(607, "Gambia");
    countryNames.put(608, "Senegal");
    countryNames.put(609, "Mauritania");
    countryNames.put(610, "Mali");
    countryNames.put(611, "Guinea");
    countryNames.put(612, "Ivory Coast");
    countryNames.put(613, "Burkina Faso");
    countryNames.put(614, "Niger");
    countryNames.put(615, "Togolese Republic");
    countryNames.put(616, "Benin");
    countryNames.put(617, "Mauritius");
    countryNames.put(618, "Liberia");
    countryNames.put(619, "Sierra Leone");
    countryNames.put(620, "Ghana");
    countryNames.put(621, "Nigeria");
    countryNames.put(622, "Chad");
    countryNames.put(623, "Central African Republic");
    countryNames.put(624, "Cameroon");
    countryNames.put(625, "Cape Verde");
    countryNames.put(626, "Sao Toma and Principe");
    countryNames.put(627, "Equatorial Guinea");
    countryNames.put(628, "Gabonese Republic");
    countryNames.put(629, "Republic of the Congo");
    countryNames.put(630, "Democratic Republic of the Congo");
    countryNames.put(631, "Angola");
    countryNames.put(632, "Guinea-Bissau");
    countryNames.put(633, "Seychelles");
    countryNames.put(634, "Sudan");
    countryNames.put(635, "Rwandese Republic");
    countryNames.put(636, "Ethiopia");
    countryNames.put(637, "Somalia");
    countryNames.put(638, "Djibouti");
    countryNames.put(639, "Kenya");
    countryNames.put(640, "Tanzania");
    countryNames.put(641, "Uganda");
    countryNames.put(642, "Burundi");
    countryNames.put(643, "Mozambique");
    countryNames.put(645, "Zambia");
    countryNames.put(646, "Madagascar");
    // This name holds a non-ASCII letter, and String.compareTo orders by UTF-16 code unit. Taking
    // é as U+00E9 (233) against the o (111) of Romania gives 122, so Réunion sorts after Romania
    // and Russian Federation, not between them.
    countryNames.put(647, "Réunion");
    countryNames.put(648, "Zimbabwe");
    countryNames.put(649, "Namibia");
    countryNames.put(650, "Malawi");
    countryNames.put(651, "Lesotho");
    countryNames.put(652, "Botswana");
    countryNames.put(653, "Swaziland");
    countryNames.put(654, "Comoros");
    countryNames.put(655, "South Africa");
    countryNames.put(657, "Eritrea");
    countryNames.put(702, "Belize");
    countryNames.put(704, "Guatemala");
    countryNames.put(706, "El Salvador");
    countryNames.put(708, "Honduras");
    countryNames.put(710, "Nicaragua");
    countryNames.put(712, "Costa Rica");
    countryNames.put(714, "Panama");
    countryNames.put(716, "Peru");
    countryNames.put(722, "Argentine Republic");
    countryNames.put(724, "Brazil");
    countryNames.put(730, "Chile");
    countryNames.put(732, "Colombia");
    countryNames.put(734, "Venezuela");
    countryNames.put(736, "Bolivia");
    countryNames.put(738, "Guyana");
    countryNames.put(740, "Ecuador");
    countryNames.put(742, "French Guiana");
    countryNames.put(744, "Paraguay");
    countryNames.put(746, "Suriname");
    countryNames.put(748, "Uruguay");
    countryNames.put(750, "Falkland Islands");
    // Not every entry names a country. Key 901 carries a shared label, and getAllCountries and the
    // name ordering treat it like any other row.
    countryNames.put(901, "International Shared");
  }

  /**
   * Holds the map key the Country was built from. It is public and mutable, and nothing keeps it
   * in step with countryNames afterwards.
   */
  public int mcc;
  public String countryName;

  /**
   * Stores both values as given with no check and does not consult the table. A code absent from
   * countryNames, or a name that disagrees with it, is accepted.
   */
  public Country(int mcc, String countryName){
    this.mcc = mcc;
    this.countryName = countryName;
  }

  /**
   * Builds a new list on each call, with one Country per map entry, in HashMap iteration order.
   * That order depends on hashing and table size, not on insertion, code or name. Changing the
   * returned list leaves countryNames untouched.
   */
  public static ArrayList<Country> getAllCountries() {
    ArrayList <Country> countries = new ArrayList<Country>();
    // The raw entrySet is read through a Set<Object>, so each element is cast to Map.Entry below.
    // Key and value are then cast to Integer and String; a differently typed entry put elsewhere
    // would fail those casts with ClassCastException.
    Set<Object> keys = countryNames.entrySet();
    for (Iterator i = keys.iterator(); i.hasNext();) {
      Map.Entry me = (Map.Entry) i.next();
      // The Integer key is unboxed to int for the constructor, so the Country carries a primitive
      // copy of the code.
      countries.add(new Country((Integer)me.getKey(), ((String)me.getValue())));
    }
    return countries;
  }

  /**
   * Compares names with String.compareTo, which is case-sensitive and works on UTF-16 code units.
   * For example, Chile against China compares l (108) with n (110) at index 3 and returns -2, so
   * Chile sorts first.
   */
  public int compareCodes(Country source) {
    //check if the other set is an operator
    if (source instanceof Operator){
      // The branch depends only on the runtime type of source. When both objects are Operator
      // instances, the order follows operatorName, so a list of operators sorts by operator rather
      // than by country.
      return ((Operator)this).operatorName.compareTo(((Operator) source).operatorName);
    }else{
      // Equal names give 0 whatever the mcc, so a stable sort keeps rows such as the two United
      // Kingdom entries in their input order.
      return countryName.compareTo(source.countryName);
    }
  }

  @Override
  public int compareTo(Object source) {
    // The cast lets raw Comparable users such as Collections.sort work. Anything that is not a
    // Country throws ClassCastException, and null reaches compareCodes and throws
    // NullPointerException when countryName is read.
    return this.compareCodes((Country) source);
  }

  @Override
  public String toString() {
    // For example, new Country(724, "Brazil") prints as Brazil (724). Operator overrides this to
    // show its operator name and network code instead.
    return this.countryName + " (" + this.mcc + ")";
  }
}
