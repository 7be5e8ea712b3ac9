/*
 * Holds shared Locale constants and a catalogue of countries that can be looked up by two-letter
 * code. The three Locale fields are assigned first. Then checkCurrencies runs against them while
 * the interface initializes, so their position above it matters. The nested Countries enum lists
 * each country it knows as a constant with a region-prefixed name, a Locale and a code. Once all
 * constants exist, the enum's static block fills byCountryCode, a map sorted by
 * CountryCodeComparator. Constants that reference IShopLocale fields force the interface to
 * initialize before the first constant is built, so those locales are ready by then.
 */
package com.ixdaria.afc.shop;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Fields declared in an interface are implicitly public, static and final, so these locales and
 * initialized are shared constants reachable through IShopLocale or any implementer. None of them
 * is a compile-time constant, so the first read of any one of them triggers initialization of the
 * whole interface, running its field initializers top to bottom.
 */
public interface IShopLocale
{
    /**
     * Language en and country US, with the third argument stored as the Locale variant. Locale
     * equality includes the variant, so this is not equal to Locale.US, which
     * America_United_States passes instead. Most non-European constants share this one instance,
     * and so does Europe_United_Kingdom.
     */
    static Locale      usLocale   = new Locale( "en", "US", "USD" );

    /**
     * Equal by value to the Locale that Europe_Germany builds for itself, though that constant
     * gets a separate instance. The Europe constants that build no locale of their own share this
     * one, except Europe_United_Kingdom, which takes usLocale.
     */
    static Locale      euroLocale = new Locale( "de", "DE", "EURO" );

    /**
     * Holds the very Locale.CHINA instance, which is the same reference Asia_China passes, so
     * those two match even by identity.
     */
    static Locale      chinaLocale= Locale.CHINA;

    /**
     * Assigned from checkCurrencies during interface initialization, so it can only ever hold
     * true. If a lookup there throws, the field is never set. The error surfaces wrapped in an
     * ExceptionInInitializerError at the first access to an IShopLocale field, and that access may
     * come from building a Countries constant.
     */
    static boolean     initialized = checkCurrencies();
    
    /**
     * Asks NumberFormat for a currency formatter for usLocale, euroLocale and chinaLocale in turn,
     * and reads each formatter's Currency code. The same variables are reused for every step, and
     * the method returns true once all three lookups complete. It reads the three locale fields,
     * so it must run after they are assigned: if initialized were declared above them, each would
     * still be null when this ran.
     */
    static boolean checkCurrencies() {
        Locale ml = new Locale( "zh", "HK" );
        // The returned formatter's Currency is taken from the locale's country, which is US for
        // this first lookup.
        NumberFormat mnf = NumberFormat.getCurrencyInstance( usLocale );
        Currency mc = mnf.getCurrency();
        // getCurrencyCode gives the ISO 4217 code, which is USD for the United States.
        String mcc = mc.getCurrencyCode();
        // Same lookup for the shared euro locale, whose language and country are de and DE.
        mnf = NumberFormat.getCurrencyInstance( euroLocale );
        mc = mnf.getCurrency();
        mcc = mc.getCurrencyCode(); // output: EUR
        // Locale.CHINA is zh_CN, so this formatter's currency is the yuan and the code read next
        // is CNY.
        mnf = NumberFormat.getCurrencyInstance( chinaLocale );
        mc = mnf.getCurrency();
        mcc = mc.getCurrencyCode();
        // Reached only when none of the three lookups threw; this value becomes initialized.
        return true;
    }

    /**
     * Each constant passes a Locale and a two-letter upper-case code to the constructor, and its
     * name carries a region prefix such as Africa_ or Europe_. Declaration order is the order
     * values() returns and the order the static block walks. Moving a constant can therefore
     * change which one the map keeps when two constants share a code.
     */
    public enum Countries
    {

    // Africa

        Africa_Algeria                              ( IShopLocale.usLocale, "DZ" ),
        Africa_Angola                               ( IShopLocale.usLocale, "AO" ),
        Africa_Benin                                ( IShopLocale.usLocale, "BJ" ),
        Africa_Botswana                             ( IShopLocale.usLocale, "BW" ),
        Africa_Bujumbura                            ( IShopLocale.usLocale, "BI" ),
        Africa_Burkina_Faso                         ( IShopLocale.usLocale, "BF" ),
        Africa_Cameroon                             ( IShopLocale.usLocale, "CM" ),
        Africa_C__te_d_Ivoire                       ( IShopLocale.usLocale, "CI" ),
        Africa_Centrval_African_Republic            ( IShopLocale.usLocale, "CF" ),
        Africa_Chad                                 ( IShopLocale.usLocale, "TD" ),
        Africa_Democratic_Republic_of_the_Congo     ( IShopLocale.usLocale, "CD" ),
        Africa_Djibouti                             ( IShopLocale.usLocale, "DJ" ),
        Africa_Egypt                                ( IShopLocale.usLocale, "EG" ),
        Africa_Equatorial_Guinea                    ( IShopLocale.usLocale, "GQ" ),
        Africa_Eritrea                              ( IShopLocale.usLocale, "ER" ),
        Africa_Ethiopia                             ( IShopLocale.usLocale, "ET" ),
        Africa_Gabon                                ( IShopLocale.usLocale, "GA" ),
        Africa_Gambia                               ( IShopLocale.usLocale, "GM" ),
        Africa_Ghana                                ( IShopLocale.usLocale, "GH" ),
        Africa_Guinea                               ( IShopLocale.usLocale, "GN" ),
        Africa_Guinea_Bissau                        ( IShopLocale.usLocale, "GW" ),
        Africa_Kenya                                ( IShopLocale.usLocale, "KE" ),
        Africa_Lesotho                              ( IShopLocale.usLocale, "LS" ),
        Africa_Liberia                              ( IShopLocale.usLocale, "LR" ),
        Africa_Libya                                ( IShopLocale.usLocale, "LY" ),
        Africa_Malawi                               ( IShopLocale.usLocale, "MW" ),
        Africa_Mali                                 ( IShopLocale.usLocale, "ML" ),
        Africa_Mauritania                           ( IShopLocale.usLocale, "MR" ),
        Africa_Morocco                              ( IShopLocale.usLocale, "MA" ),
        Africa_Mozambique                           ( IShopLocale.usLocale, "MZ" ),
        Africa_Namibia                              ( IShopLocale.usLocale, "NA" ),
        Africa_Niger                                ( IShopLocale.usLocale, "NE" ),
        Africa_Nigeria                              ( IShopLocale.usLocale, "NG" ),
        Africa_Republic_of_Congo                    ( IShopLocale.usLocale, "CG" ),
        Africa_Rwanda                               ( IShopLocale.usLocale, "RW" ),
        Africa_Sao_Tome_and_Principe                ( IShopLocale.usLocale, "ST" ),
        Africa_Senegal                              ( IShopLocale.usLocale, "SN" ),
        Africa_Sierra_Leone                         ( IShopLocale.usLocale, "SL" ),
        Africa_Somalia                              ( IShopLocale.usLocale, "SO" ),
        Africa_South_Africa                         ( IShopLocale.usLocale, "ZA" ),
        Africa_Sudan                                ( IShopLocale.usLocale, "SD" ),
        Africa_Swaziland                            ( IShopLocale.usLocale, "SZ" ),
        Africa_Tanzania                             ( IShopLocale.usLocale, "TZ" ),
        Africa_Togo                                 ( IShopLocale.usLocale, "TG" ),
        Africa_Tunisia                              ( IShopLocale.usLocale, "TN" ),
        Africa_Uganda                               ( IShopLocale.usLocale, "UG" ),
        Africa_Western_Sahara                       ( IShopLocale.usLocale, "EH" ),
        Africa_Zambia                               ( IShopLocale.usLocale, "ZM" ),
        Africa_Zimbabwe                             ( IShopLocale.usLocale, "ZW" ),

    // America

        America_Anguilla                            ( IShopLocale.usLocale, "AI" ),
        America_Antigua_and_Barbuda                 ( IShopLocale.usLocale, "AG" ),
        America_Argentina                           ( IShopLocale.usLocale, "AR" ),
        America_Aruba                               ( IShopLocale.usLocale, "AW" ),
        America_Bahamas                             ( IShopLocale.usLocale, "BS" ),
        America_Barbados                            ( IShopLocale.usLocale, "BB" ),
        America_Belize                              ( IShopLocale.usLocale, "BZ" ),
        America_Bolivia                             ( IShopLocale.usLocale, "BO" ),
        America_Brazil                              ( IShopLocale.usLocale, "BR" ),
        America_Buba                                ( IShopLocale.usLocale, "CU" ),
        America_Canada                              ( IShopLocale.usLocale, "CA" ),
        America_Cayman_Islands                      ( IShopLocale.usLocale, "KY" ),
        America_Chile                               ( IShopLocale.usLocale, "CL" ),
        America_Colombia                            ( IShopLocale.usLocale, "CO" ),
        America_Costa_Rica                          ( IShopLocale.usLocale, "CR" ),
        America_Dominica                            ( IShopLocale.usLocale, "DM" ),
        America_Dominican_Republic                  ( IShopLocale.usLocale, "DO" ),
        America_Ecuador                             ( IShopLocale.usLocale, "EC" ),
        America_El_Salvador                         ( IShopLocale.usLocale, "SV" ),
        America_French_Guiana                       ( IShopLocale.usLocale, "GF" ),
        America_Greenland                           ( IShopLocale.usLocale, "GL" ),
        America_Grenada                             ( IShopLocale.usLocale, "GD" ),
        America_Guadeloupe                          ( IShopLocale.usLocale, "GP" ),
        America_Guatemala                           ( IShopLocale.usLocale, "GT" ),
        America_Guinea_Bissau                       ( IShopLocale.usLocale, "GY" ),
        America_Haiti                               ( IShopLocale.usLocale, "HT" ),
        America_Honduras                            ( IShopLocale.usLocale, "HN" ),
        America_Jamaica                             ( IShopLocale.usLocale, "JM" ),
        America_Martinique                          ( IShopLocale.usLocale, "MQ" ),
        America_Mexico                              ( IShopLocale.usLocale, "MX" ),
        America_Montserrat                          ( IShopLocale.usLocale, "MS" ),
        America_Netherlands_Antilles                ( IShopLocale.usLocale, "AN" ),
        America_Nicaragua                           ( IShopLocale.usLocale, "NI" ),
        America_Panama                              ( IShopLocale.usLocale, "PA" ),
        America_Paraguay                            ( IShopLocale.usLocale, "PY" ),
        America_Peru                                ( IShopLocale.usLocale, "PE" ),
        America_Puerto_Rico                         ( IShopLocale.usLocale, "PR" ),
        America_Saint_Barth__lemy                   ( IShopLocale.usLocale, "BL" ),
        America_Saint_Kitts_and_Nevis               ( IShopLocale.usLocale, "KN" ),
        America_Saint_Lucia                         ( IShopLocale.usLocale, "LC" ),
        America_Saint_Martin                        ( IShopLocale.usLocale, "MF" ),
        America_Saint_Pierre_and_Miquelon           ( IShopLocale.usLocale, "PM" ),
        America_Saint_Vincent_and_The_Grenadines    ( IShopLocale.usLocale, "VC" ),
        America_Suriname                            ( IShopLocale.usLocale, "SR" ),
        America_Trinidad_and_Tobago                 ( IShopLocale.usLocale, "TT" ),
        America_Turks_and_Caicos_Islands            ( IShopLocale.usLocale, "TC" ),
        /**
         * Passes Locale.US, which has no variant, instead of the shared usLocale that carries a
         * third argument. The country code is US either way.
         */
        America_United_States                       ( Locale.US, "US" ),
        America_Uruguay                             ( IShopLocale.usLocale, "UY" ),
        America_Venezuela                           ( IShopLocale.usLocale, "VE" ),
        America_Virgin_Islands_British              ( IShopLocale.usLocale, "VG" ),
        America_Virgin_Islands_US                   ( IShopLocale.usLocale, "VI" ),
        
    // Antarctica

        Antarctica                                  ( IShopLocale.usLocale, "AQ" ),

    // Arctic

        Arctic_Svalbard_and_Jan_Mayen               ( IShopLocale.usLocale, "SJ" ),

    // Asia

        Asia_Afghanistan                            ( IShopLocale.usLocale, "AF" ),
        Asia_ajikistan                              ( IShopLocale.usLocale, "TJ" ),
        Asia_Armania                                ( IShopLocale.usLocale, "AM" ),
        Asia_Azerbaijan                             ( IShopLocale.usLocale, "AZ" ),
        Asia_Bahrain                                ( IShopLocale.usLocale, "BH" ),
        Asia_Bangladesh                             ( IShopLocale.usLocale, "BD" ),
        Asia_Bhutan                                 ( IShopLocale.usLocale, "BT" ),
        Asia_Brunei                                 ( IShopLocale.usLocale, "BN" ),
        Asia_Cambodia                               ( IShopLocale.usLocale, "KH" ),
        /**
         * Listed under Asia but given a Greek-language locale for country CY, with the same third
         * argument as the euro locales. Each new Locale in this list is a separate instance,
         * created once when its constant is built during enum initialization.
         */
        Asia_Cyprus                                 ( new Locale( "el", "CY", "EURO" ), "CY" ),
        Asia_Georgia                                ( IShopLocale.usLocale, "GE" ),
        /**
         * Built from only a language and a country, so unlike the other explicitly built locales
         * it carries no variant.
         */
        Asia_Hong_Kong                              ( new Locale( "zh", "HK" ), "HK" ),
        Asia_India                                  ( IShopLocale.usLocale, "IN" ),
        Asia_Indonesia                              ( IShopLocale.usLocale, "ID" ),
        Asia_Iran                                   ( IShopLocale.usLocale, "IR" ),
        Asia_Iraq                                   ( IShopLocale.usLocale, "IQ" ),
        Asia_Israel                                 ( IShopLocale.usLocale, "IL" ),
        Asia_Japan                                  ( IShopLocale.usLocale, "JP" ),
        Asia_Jordan                                 ( IShopLocale.usLocale, "JO" ),
        Asia_Kazakhstan                             ( IShopLocale.usLocale, "KZ" ),
        Asia_North_Korea                            ( IShopLocale.usLocale, "KP" ),
        Asia_South_Korea                            ( IShopLocale.usLocale, "KR" ),
        Asia_Kuwait                                 ( IShopLocale.usLocale, "KW" ),
        Asia_Kyrgyzstan                             ( IShopLocale.usLocale, "KG" ),
        Asia_Lao                                    ( IShopLocale.usLocale, "LA" ),
        Asia_Lebanon                                ( IShopLocale.usLocale, "LB" ),
        Asia_Macau                                  ( IShopLocale.usLocale, "MO" ),
        Asia_Malaysia                               ( IShopLocale.usLocale, "MY" ),
        Asia_Mongolia                               ( IShopLocale.usLocale, "MN" ),
        Asia_Myanmar                                ( IShopLocale.usLocale, "MM" ),
        Asia_Nepal                                  ( IShopLocale.usLocale, "NP" ),
        Asia_Oman                                   ( IShopLocale.usLocale, "OM" ),
        Asia_Pakistan                               ( IShopLocale.usLocale, "PK" ),
        Asia_Palestinian_Territory_Occupied         ( IShopLocale.usLocale, "PS" ),
        Asia_Philippines                            ( IShopLocale.usLocale, "PH" ),
        Asia_Qatar                                  ( IShopLocale.usLocale, "QA" ),
        /**
         * Passes Locale.CHINA directly, the same instance held by chinaLocale.
         */
        Asia_China                                  ( Locale.CHINA, "CN" ),
        Asia_Saudi_Arabia                           ( IShopLocale.usLocale, "SA" ),
        Asia_Singapore                              ( IShopLocale.usLocale, "SG" ),
        Asia_Sri_Lanka                              ( IShopLocale.usLocale, "LK" ),
        Asia_Syria                                  ( IShopLocale.usLocale, "SY" ),
        Asia_Taiwan                                 ( IShopLocale.usLocale, "TW" ),
        Asia_Thailand                               ( IShopLocale.usLocale, "TH" ),
        Asia_Timor_Leste                            ( IShopLocale.usLocale, "TL" ),
        Asia_Turkmenistan                           ( IShopLocale.usLocale, "TM" ),
        Asia_United_Arab_Emirates                   ( IShopLocale.usLocale, "AE" ),
        Asia_Uzbekistan                             ( IShopLocale.usLocale, "UZ" ),
        Asia_Vietnam                                ( IShopLocale.usLocale, "VN" ),
        Asia_Yemen                                  ( IShopLocale.usLocale, "YE" ),

    // Atlantic

        Atlantic_Bermuda                            ( IShopLocale.usLocale, "BM" ),
        Atlantic_Cape_Verde                         ( IShopLocale.usLocale, "CV" ),
        Atlantic_Falkland_Island                    ( IShopLocale.usLocale, "FK" ),
        Atlantic_Faroe_Islands                      ( IShopLocale.usLocale, "FO" ),
        Atlantic_Iceland                            ( IShopLocale.usLocale, "IS" ),
        Atlantic_South_Georgia_and_the_South_Sandwich_Islands
                                                    ( IShopLocale.usLocale, "GS" ),
        Atlantic_St_Helena                          ( IShopLocale.usLocale, "SH" ),

    // Australia
        
        Australia                                   ( IShopLocale.usLocale, "AU" ),

    // Europe

        Europe_Albania                              ( IShopLocale.euroLocale, "AL" ),
        Europe_Andorra                              ( IShopLocale.euroLocale, "AD" ),
        /**
         * Locales built here pair a local language with the constant's own country, for example de
         * with AT. This gives a value that differs from euroLocale, whose country is DE, while
         * keeping the same third argument.
         */
        Europe_Austria                              ( new Locale( "de", "AT", "EURO" ), "AT" ),
        Europe_land_Islands                         ( IShopLocale.euroLocale, "AX" ),
        Europe_Belarus                              ( IShopLocale.euroLocale, "BY" ),
        Europe_Belgium                              ( new Locale( "nl", "BE", "EURO" ), "BE" ),
        Europe_Bosnia_and_Herzegovina               ( IShopLocale.euroLocale, "BA" ),
        Europe_Bulgaria                             ( IShopLocale.euroLocale, "BG" ),
        Europe_Croatia                              ( IShopLocale.euroLocale, "HR" ),
        Europe_Czech_Republic                       ( IShopLocale.euroLocale, "CZ" ),
        Europe_Denmark                              ( IShopLocale.euroLocale, "DK" ),
        Europe_Estonia                              ( IShopLocale.euroLocale, "EE" ),
        Europe_Finland                              ( new Locale( "fi", "FI", "EURO" ), "FI" ),
        Europe_France                               ( new Locale( "fr", "FR", "EURO" ), "FR" ),
        /**
         * Equal by value to euroLocale, because language, country and variant all match, but built
         * as its own instance rather than sharing the field.
         */
        Europe_Germany                              ( new Locale( "de", "DE", "EURO" ), "DE" ),          
        Europe_Gibraltar                            ( IShopLocale.euroLocale, "GI" ),
        Europe_Greece                               ( new Locale( "el", "GR", "EURO" ), "GR" ),
        Europe_Guernsey                             ( IShopLocale.euroLocale, "GG" ),
        Europe_Holy_See                             ( IShopLocale.euroLocale, "VA" ),
        Europe_Hungary                              ( IShopLocale.euroLocale, "HU" ),
        Europe_Ireland                              ( new Locale( "en", "IE", "EURO" ), "IE" ),
        Europe_Isle_of_Man                          ( IShopLocale.euroLocale, "IM" ),
        Europe_Italy                                ( new Locale( "it", "IT", "EURO" ), "IT" ),
        Europe_Jersey                               ( IShopLocale.euroLocale, "JE" ),
        Europe_Latvia                               ( IShopLocale.euroLocale, "LV" ),
        Europe_Liechtenstein                        ( IShopLocale.euroLocale, "LI" ),
        Europe_Lithuania                            ( IShopLocale.euroLocale, "LT" ),
        Europe_Luxembourg                           ( new Locale( "de", "LU", "EURO" ), "LU" ),
        Europe_Macedonia                            ( IShopLocale.euroLocale, "MK" ),
        Europe_Malta                                ( IShopLocale.euroLocale, "MT" ),
        Europe_Moldova                              ( IShopLocale.euroLocale, "MD" ),
        Europe_Monaco                               ( IShopLocale.euroLocale, "MC" ),
        /**
         * Uses the same three-argument form as the other euro-area locales in this group, here
         * with language sr and country ME.
         */
        Europe_Montenegro                           ( new Locale( "sr", "ME", "EURO"), "ME" ),
        Europe_Netherlands                          ( new Locale( "nl", "NL", "EURO"), "NL" ),
        Europe_Norway                               ( IShopLocale.euroLocale, "NO" ),
        Europe_Poland                               ( IShopLocale.euroLocale, "PL" ),
        Europe_Portugal                             ( new Locale( "pt", "PT", "EURO"), "PT" ),
        Europe_Romania                              ( IShopLocale.euroLocale, "RO" ),
        Europe_Russia                               ( IShopLocale.euroLocale, "RU" ),
        Europe_San_Marino                           ( IShopLocale.euroLocale, "SM" ),
        Europe_Serbia                               ( IShopLocale.euroLocale, "RS" ),
        Europe_Slovakia                             ( IShopLocale.euroLocale, "SK" ),
        Europe_Slovenia                             ( new Locale( "sl", "SI", "EURO"), "SI" ),
        Europe_Spain                                ( new Locale( "es", "ES", "EURO"), "ES" ),
        Europe_Sweden                               ( IShopLocale.euroLocale, "SE" ),
        Europe_Switzerland                          ( IShopLocale.euroLocale, "CH" ),
        Europe_Turkey                               ( IShopLocale.euroLocale, "TR" ),
        Europe_Ukraine                              ( IShopLocale.euroLocale, "UA" ),
        /**
         * This code is also used by Europe_Ukraine. In byCountryCode the constant declared first
         * is kept, so a lookup by this code returns Europe_Ukraine.
         */
        Europe_Uganda                               ( IShopLocale.euroLocale, "UA" ),
        /**
         * Sits in the Europe group but takes usLocale, unlike the euro locale used by most
         * constants around it.
         */
        Europe_United_Kingdom                       ( IShopLocale.usLocale, "GB" ),
        /**
         * This code is also used by Europe_Austria, and that earlier constant is the one kept in
         * byCountryCode.
         */
        Europe_Vienna                               ( IShopLocale.euroLocale, "AT" ),

    // Indian ocean

        Indian_British_Indian_Ocean_Territory       ( IShopLocale.usLocale, "IO" ),
        Indian_Christmas_Islands                    ( IShopLocale.usLocale, "CX" ),
        Indian_Cocos_Keeling_Islands                ( IShopLocale.usLocale, "CC" ),
        Indian_Comoro                               ( IShopLocale.usLocale, "KM" ),
        Indian_French_Southern_Territories          ( IShopLocale.usLocale, "TF" ),
        Indian_Madagascar                           ( IShopLocale.usLocale, "MG" ),
        Indian_Maldives                             ( IShopLocale.usLocale, "MV" ),
        Indian_Mauritius                            ( IShopLocale.usLocale, "MU" ),
        Indian_Mayotte                              ( IShopLocale.usLocale, "YT" ),
        Indian_Reunion                              ( IShopLocale.usLocale, "RE" ),
        Indian_Seychelles                           ( IShopLocale.usLocale, "SC" ),
        
    // Pacific

        Pacific_American_Samoa                      ( IShopLocale.usLocale, "AS" ),
        Pacific_Cook_Islands                        ( IShopLocale.usLocale, "CK" ),
        Pacific_Federated_States_of_Micronesia      ( IShopLocale.usLocale, "FM" ),
        Pacific_Fiji                                ( IShopLocale.usLocale, "FJ" ),
        Pacific_French_Polynesia                    ( IShopLocale.usLocale, "PF" ),
        Pacific_Guam                                ( IShopLocale.usLocale, "GU" ),
        Pacific_Kiribati                            ( IShopLocale.usLocale, "KI" ),
        Pacific_Marshall_Islands                    ( IShopLocale.usLocale, "MH" ),
        Pacific_Nauru                               ( IShopLocale.usLocale, "NR" ),
        Pacific_New_Caledonia                       ( IShopLocale.usLocale, "NC" ),
        Pacific_New_Zealand                         ( IShopLocale.usLocale, "NZ" ),
        Pacific_Niue                                ( IShopLocale.usLocale, "NU" ),
        Pacific_Norfolk_Island                      ( IShopLocale.usLocale, "NF" ),
        Pacific_Northern_Mariana_Islands            ( IShopLocale.usLocale, "MP" ),
        Pacific_Palau                               ( IShopLocale.usLocale, "PW" ),
        Pacific_Papua_New_Guinea                    ( IShopLocale.usLocale, "PG" ),
        Pacific_Pitcairn                            ( IShopLocale.usLocale, "PN" ),
        Pacific_Samoa                               ( IShopLocale.usLocale, "WS" ),
        Pacific_Solomon_Islands                     ( IShopLocale.usLocale, "SB" ),
        Pacific_Tokelau                             ( IShopLocale.usLocale, "TK" ),
        Pacific_Tonga                               ( IShopLocale.usLocale, "TO" ),
        Pacific_Tuvalu                              ( IShopLocale.usLocale, "TV" ),
        Pacific_United_States_Minor_Outlying_Islands( IShopLocale.usLocale, "UM" ),
        Pacific_Vanuatu                             ( IShopLocale.usLocale, "VU" ),
        Pacific_Wallis_and_Futuna                   ( IShopLocale.usLocale, "WF" ),

    /**
     * Ends the constant list. Java builds all the constants, in this order, before it runs the
     * static field initializers and the static block below.
     */
    ;

        /**
         * Maps each distinct code to one constant, kept in key order by CountryCodeComparator
         * using String.compareTo. For example, AT against AU first differs at T and U, 84 minus 85
         * gives -1, so AT sorts first. Lookups are case-sensitive, so at finds nothing. A null key
         * reaches compareTo and throws NullPointerException. The field is assigned once, in the
         * static block.
         */
        private static final TreeMap<String, Countries> byCountryCode;

        /**
         * Returns every constant in declaration order, as an array the caller may change without
         * touching any other caller's copy.
         */
        private static final Countries[] valuesCopy()
        {
            return values().clone();
        }

        /**
         * Runs only after every constant has been constructed. That is why the map is filled here
         * and not in the constructor.
         */
        static
        {
            // The comparator decides key identity: two codes count as the same key exactly when
            // compareTo returns 0. The map must be in place before the loop below starts.
            byCountryCode = new TreeMap<String, Countries>( new CountryCodeComparator() );

            // Constants are visited in declaration order, so with a duplicated code the first
            // declared constant is the one left in the map.
            for ( Countries c : valuesCopy() )
            {
                // TreeMap.put replaces the value for a key already present. Without this check,
                // the last constant with a given code would overwrite the earlier one; with it, a
                // later duplicate is skipped and the entry stays unchanged.
                if ( !byCountryCode.containsKey( c.countryCode ) )
                    byCountryCode.put( c.countryCode, c );
            }
        }


        /**
         * The two-letter code used as the map key; the constructor is the only place that assigns
         * it.
         */
        private String countryCode;

        /**
         * Enum constructors are implicitly private and run once per constant during class
         * initialization. Java rejects any reference from them to the enum's non-constant static
         * fields, such as byCountryCode, which is still unassigned while the constants are being
         * built.
         */
        Countries( Locale locale, String countryCode )
        {
            this.countryCode = countryCode;
        }
        
    }
}
