/*
 * Translates icon names stored by older data, including labels in English, German, French and
 * Spanish, into current icon keys, and returns null for any name it does not list. A second lookup
 * tells whether a name is one of a fixed set of system icon names. Both methods are static and
 * stateless, and both match names exactly, including case and accents.
 */
package com.normetia.viewranger.overlay;

/**
 * The class is abstract and declares only static methods, so callers use it through the class
 * name.
 */
public abstract class VROldIconsMapping {
    /**
     * Matches the whole name with a String switch, so the test is exact, case-sensitive and
     * accent-sensitive. A null oldName throws NullPointerException before any case is tested.
     */
    public static String getNewNameForOldIcons(String oldName) {
        String newIconName;
        // For example, "Voiture", "Car", "Auto" and "Coche" all fall through to "parking", while
        // lower-case "car" reaches the default and returns null.
        switch (oldName) {
            // Each group lists one old icon under its labels in several languages, with Unicode
            // escapes for accented letters, and every label falls through to the single assignment
            // after the group.
            case "OSi Universit\u00e4t":
            case "OSi University":
                newIconName = "irishuniversity";
                break;
            case "Orange ball":
            case "Ballon orange":
            case "Bola naranja":
            case "Oranger Ball":
                newIconName = "poi_orange";
                break;
            case "Voiture":
            case "Car":
            case "Auto":
            case "Coche":
                newIconName = "parking";
                break;
            // The order of labels within a group has no effect, because the switch jumps straight
            // to whichever label matches.
            case "Schwarzer Ball":
            case "Ballon noir":
            case "Negro bola":
            case "Black ball":
                newIconName = "blackball";
                break;
            // Several groups lead to "place": this one, "Town / village" and "Gazetteer". A
            // returned key therefore does not identify which old name produced it.
            case "Maison":
            case "Casa":
            case "Haus":
            case "House":
                newIconName = "place";
                break;
            case "Bola azul oscuro":
            case "Dark blue ball":
            case "Dunkelblauer Ball":
            case "Ballon bleu fonc\u00e9":
                newIconName = "darkblueball";
                break;
            // Internal names with the vr_ prefix are mapped as well. These two give the same key
            // as the first-aid group further down.
            case "vr_greencross":
            case "vr_redcross":
                newIconName = "medicalfacility";
                break;
            case "Treibstoff":
            case "Gasolina":
            case "Fuel":
            case "Essence":
                newIconName = "fuel";
                break;
            case "Kleiner Punkt":
            case "Tiny dot":
            case "Punto peque\u00f1o":
            case "Point infime":
                newIconName = "tinydot";
                break;
            // This is the largest group, with ten labels, all giving "defaultwaypoint"; the
            // "Point" group further down gives the same key.
            case "Gro\u00dfer Wegpunkt":
            case "Large wpt":
            case "par d\u00e9faut":
            case "Default":
            case "Por defecto":
            case "Wegpunkt":
            case "Waypoint":
            case "Grand wpt":
            case "Wpt grande":
            case "Standard":
                newIconName = "defaultwaypoint";
                break;
            // Some names map to themselves, and listing them is what makes them return a non-null
            // result. A current key that is not listed, such as "parking", returns null.
            case "aareddiamond":
                newIconName = "aareddiamond";
                break;
            case "Sortie":
            case "Exit":
            case "Salir":
            case "Ausgang":
                newIconName = "exit";
                break;
            case "Square":
            case "Carr\u00e9":
            case "Cuadrado":
            case "Viereck":
                newIconName = "square";
                break;
            case "Bola marr\u00f3n":
            case "Brauner Ball":
            case "Ballon brun":
            case "Brown ball":
                newIconName = "brownball";
                break;
            // This group and the sand beach group below both give "beach".
            case "Schlamm / Steinstrand":
            case "Mud / stone beach":
            case "Playa de fango/rocas":
            case "Plage de roche/boue":
                newIconName = "beach";
                break;
            case "Bola p\u00farpura":
            case "Ballon violet":
            case "Purple ball":
            case "Violetter Ball":
                newIconName = "poi_purple";
                break;
            case "Wasser":
            case "Eau":
            case "Agua":
            case "Water":
                newIconName = "water";
                break;
            case "Hellblauer Ball":
            case "Light blue ball":
            case "Ballon bleu clair":
            case "Luz azul bola":
                newIconName = "lightblueball";
                break;
            case "Colline":
            case "Hill":
            case "H\u00fcgel":
            case "Colina":
                newIconName = "peak";
                break;
            case "Zyanfarbener Ball":
            case "Cyan ball":
            case "Ballon cyan":
            case "Bola cian":
                newIconName = "cyanball";
                break;
            // "AA Entertainment", "AA Activity", "OSi Art", "OSi Theatre" and the "OSi
            // Racing"/"OSi Sports" pair all give "activity".
            case "AA Entertainment":
                newIconName = "activity";
                break;
            case "Plage de sable":
            case "Sand beach":
            case "Playa de arena":
            case "Sandstrand":
                newIconName = "beach";
                break;
            case "aaunderground13":
                newIconName = "aaunderground13";
                break;
            case "aaunderground18":
                newIconName = "aaunderground18";
                break;
            case "Gelber Ball":
            case "Ballon jaune":
            case "Yellow ball":
            case "Bola amarilla":
                newIconName = "poi_yellowdefault";
                break;
            case "vr_rightturnblack":
            case "vr_rightturnwhite":
                newIconName = "turnright";
                break;
            // The result can differ only in case from the input: "Trackback" gives "trackback".
            case "Trackback":
                newIconName = "trackback";
                break;
            case "Boya verde":
            case "Bou\u00e9e verte":
            case "Green buoy":
            case "Gr\u00fcne Boje":
                newIconName = "greenbuoy";
                break;
            case "Tourismus":
            case "Tourisme":
            case "Tourism":
            case "Turismo":
                newIconName = "touristinformation";
                break;
            case "aastar":
                newIconName = "aastar";
                break;
            // "mrkr_empty" and the "None" group both give "empty".
            case "mrkr_empty":
                newIconName = "empty";
                break;
            case "Puesto de socorro":
            case "Premier secours":
            case "Nothilfe":
            case "First aid":
                newIconName = "medicalfacility";
                break;
            case "bullet12":
                newIconName = "bullet12";
                break;
            case "Bou\u00e9e jaune":
            case "Boya amarilla":
            case "Gelbe Boje":
            case "Yellow buoy":
                newIconName = "yellowbuoy";
                break;
            case "Bou\u00e9e rouge":
            case "Red buoy":
            case "Boya roja":
            case "Rote Boje":
                newIconName = "redbuoy";
                break;
            case "Blauer Ball":
            case "Blue ball":
            case "Ballon bleu":
            case "Bola azul":
                newIconName = "blueball";
                break;
            // All six vr_ names give "helipad". Each must be spelled exactly as listed; for
            // example, "vr_helmedH" and "vr_helimed" are separate labels.
            case "vr_helinavyH":
            case "vr_helinavy":
            case "vr_helirafH":
            case "vr_helimed":
            case "vr_heliraf":
            case "vr_helmedH":
                newIconName = "helipad";
                break;
            // A group may list just two spellings, as it does here.
            case "AA Children":
            case "AA Kinder":
                newIconName = "aachildren";
                break;
            case "Magenta ball":
            case "Bola magenta":
            case "Magentafarbener Ball":
            case "Ballon magenta":
                newIconName = "magentaball";
                break;
            case "Ciudad / Pueblo":
            case "Town / village":
            case "Ville / village":
            case "Stadt / Dorf":
                newIconName = "place";
                break;
            // Black and white variants of a vr_ icon collapse into one key, here "flora". The same
            // holds for the turn, bird, bug and eathere names below.
            case "vr_flowerblack":
            case "vr_flowerwhite":
                newIconName = "flora";
                break;
            case "aaredstar":
                newIconName = "aaredstar";
                break;
            case "vr_infopoint":
                newIconName = "touristinformation";
                break;
            case "Dunkelgr\u00fcner Ball":
            case "Bola verde oscuro":
            case "Ballon vert fonc\u00e9":
            case "Dark green ball":
                newIconName = "darkgreenball";
                break;
            case "vr_pub":
                newIconName = "pub";
                break;
            case "speechbubble":
                newIconName = "speechbubble";
                break;
            case "Red ball":
            case "Ballon rouge":
            case "Bola roja":
            case "Roter Ball":
                newIconName = "poi_red";
                break;
            // This group and "vr_flagred" further down both give "warningflag".
            case "Drapeau":
            case "Flag":
            case "Fahne":
            case "Bandera":
                newIconName = "warningflag";
                break;
            // This group has only three labels because a switch cannot repeat a case label, so
            // "Triangle", spelled the same in English and French, appears once.
            case "Dreieck":
            case "Tri\u00e1ngulo":
            case "Triangle":
                newIconName = "triangle";
                break;
            case "Sch\u00e4del":
            case "Cr\u00e2ne":
            case "Skull":
            case "Cr\u00e1neo":
                newIconName = "skull";
                break;
            case "Ninguno":
            case "None":
            case "Aucun":
            case "Keine":
                newIconName = "empty";
                break;
            case "Diccionario geogr\u00e1fico":
            case "Ortsverzeichnis":
            case "R\u00e9pertoire":
            case "Gazetteer":
                newIconName = "place";
                break;
            case "aarosette":
                newIconName = "aarosette";
                break;
            case "OSi Art":
                newIconName = "activity";
                break;
            case "OSi Bus":
                newIconName = "irishbus";
                break;
            case "OSi Zoo":
                newIconName = "irishzoo";
                break;
            // "vr_camera" gives "photo", while "Camera" near the end gives "camera", so the two
            // old names lead to different keys.
            case "vr_camera":
                newIconName = "photo";
                break;
            // "OSi Ball" gives "poi_green", like the "Green ball" group. "OSi Star" and "AA POI"
            // share "poi_yellowdefault" with the yellow ball group.
            case "OSi Ball":
                newIconName = "poi_green";
                break;
            case "OSi Farm":
                newIconName = "farm";
                break;
            case "OSi Info":
                newIconName = "touristinformation";
                break;
            // "OSi Kino" and "OSi Cinema", like "OSi Library" and "OSi Bibliothek" below, are two
            // spellings that map to one key.
            case "OSi Kino":
            case "OSi Cinema":
                newIconName = "irishcinema";
                break;
            case "OSi Tree":
                newIconName = "forest";
                break;
            case "OSi Star":
                newIconName = "poi_yellowdefault";
                break;
            case "aadiamond":
                newIconName = "aadiamond";
                break;
            case "Retrieva":
                newIconName = "retrieva";
                break;
            case "TVWalks":
                newIconName = "tvwalk";
                break;
            case "vr_parking":
                newIconName = "parking";
                break;
            case "AA Activity":
                newIconName = "activity";
                break;
            case "vr_flagred":
                newIconName = "warningflag";
                break;
            case "aa":
                newIconName = "aa";
                break;
            // Numbered names drop their v2 suffix: "1v2" gives "1", and so on up to "15v2", which
            // gives "15". A plain "1" is not a label and returns null.
            case "1v2":
                newIconName = "1";
                break;
            case "2v2":
                newIconName = "2";
                break;
            case "3v2":
                newIconName = "3";
                break;
            case "4v2":
                newIconName = "4";
                break;
            case "5v2":
                newIconName = "5";
                break;
            case "6v2":
                newIconName = "6";
                break;
            case "7v2":
                newIconName = "7";
                break;
            case "8v2":
                newIconName = "8";
                break;
            case "9v2":
                newIconName = "9";
                break;
            // Because matching is case-sensitive, both "Dot" and "dot" must be listed to reach the
            // same key.
            case "Dot":
            case "dot":
                newIconName = "dot";
                break;
            case "10v2":
                newIconName = "10";
                break;
            case "11v2":
                newIconName = "11";
                break;
            case "12v2":
                newIconName = "12";
                break;
            case "13v2":
                newIconName = "13";
                break;
            case "14v2":
                newIconName = "14";
                break;
            case "15v2":
                newIconName = "15";
                break;
            // "Boat" and its translations give "jetty".
            case "Boat":
            case "Boot":
            case "Barco":
            case "Bateau":
                newIconName = "jetty";
                break;
            case "Camp":
            case "Campo":
            case "Champ":
            case "Lager":
                newIconName = "camp";
                break;
            case "Fish":
            case "Fisch":
            case "Pescado":
            case "Poisson":
                newIconName = "fish";
                break;
            case "Otro":
            case "Autre":
            case "Other":
            case "Anderes":
                newIconName = "other";
                break;
            case "Ballon vert":
            case "Gr\u00fcner Ball":
            case "Green ball":
            case "Bola verde":
                newIconName = "poi_green";
                break;
            case "grid":
                newIconName = "grid";
                break;
            case "mail":
                newIconName = "mail";
                break;
            case "Ancla":
            case "Ancre":
            case "Anker":
            case "Anchor":
                newIconName = "anchor";
                break;
            case "Epave":
            case "Wreck":
            case "Schiffswrack":
            case "Naufragio":
                newIconName = "wreck";
                break;
            // "Point", "Punkt" and "Punto" give the same "defaultwaypoint" key as the Default
            // group above.
            case "Point":
            case "Punkt":
            case "Punto":
                newIconName = "defaultwaypoint";
                break;
            case "OSi Theatre":
                newIconName = "activity";
                break;
            case "phone":
                newIconName = "phone";
                break;
            case "vr_toilet":
                newIconName = "publictoilets";
                break;
            // "AA Hotel" and "AA Bnb" both give "lodging", and "AA Restaurant" shares "restaurant"
            // with the vr_eathere names.
            case "AA Hotel":
                newIconName = "lodging";
                break;
            case "AA Views":
                newIconName = "viewpoint";
                break;
            case "bullet7":
                newIconName = "bullet7";
                break;
            case "bullet9":
                newIconName = "bullet9";
                break;
            case "OSi Historic":
                newIconName = "landmark";
                break;
            case "vr_bugblack":
            case "vr_bugwhite":
            case "vr_birdblack":
            case "vr_birdwhite":
                newIconName = "fauna";
                break;
            case "OSi Visitor Center":
                newIconName = "touristinformation";
                break;
            case "vr_eathereblack":
            case "vr_eatherewhite":
                newIconName = "restaurant";
                break;
            // "OSi Church" and "OSi Museum" both give "building".
            case "OSi Church":
                newIconName = "building";
                break;
            case "AA Restaurant":
                newIconName = "restaurant";
                break;
            // Numbered aa names such as aaaddress13 and aaaddress18 keep their suffix and map to
            // themselves, unlike the v2 names, which lose theirs.
            case "aaaddress13":
                newIconName = "aaaddress13";
                break;
            case "aaaddress18":
                newIconName = "aaaddress18";
                break;
            case "OSi Museum":
                newIconName = "building";
                break;
            case "OSi Racing":
            case "OSi Sports":
                newIconName = "activity";
                break;
            case "OSi Balloon":
                newIconName = "poi_red";
                break;
            // This group shares "forest" with "OSi Tree".
            case "Bois / for\u00eat":
            case "Wood / forest":
            case "Geh\u00f6lz / Wald":
            case "Bosque":
                newIconName = "forest";
                break;
            case "aatrain13":
                newIconName = "aatrain13";
                break;
            case "aatrain18":
                newIconName = "aatrain18";
                break;
            case "AA Shopping":
                newIconName = "shop";
                break;
            case "aaopening13":
                newIconName = "aaopening13";
                break;
            case "aaopening18":
                newIconName = "aaopening18";
                break;
            case "OSi Steam":
                newIconName = "irishsteam";
                break;
            case "OSi Trail":
                newIconName = "irishtrail";
                break;
            case "OSi Library":
            case "OSi Bibliothek":
                newIconName = "irishlibrary";
                break;
            case "aaphone13":
                newIconName = "aaphone13";
                break;
            case "aaphone18":
                newIconName = "aaphone18";
                break;
            case "Geocaching":
            case "Geocache":
                newIconName = "geocache";
                break;
            case "AA Bnb":
                newIconName = "lodging";
                break;
            case "AA Pub":
                newIconName = "pub";
                break;
            case "AA POI":
                newIconName = "poi_yellowdefault";
                break;
            case "vr_leftturnblack":
            case "vr_leftturnwhite":
                newIconName = "turnleft";
                break;
            case "aaprice13":
                newIconName = "aaprice13";
                break;
            case "aaprice18":
                newIconName = "aaprice18";
                break;
            case "aaquestion13":
                newIconName = "aaquestion13";
                break;
            case "aaquestion18":
                newIconName = "aaquestion18";
                break;
            case "Camera":
                newIconName = "camera";
                break;
            case "Circle":
                newIconName = "circle";
                break;
            // Any other name, including a current key passed in again, returns null, so callers
            // must handle a null result.
            default:
                newIconName = null;
                break;
        }
        return newIconName;
    }

    /**
     * Matches exactly and case-sensitively against sixteen fixed names. Null throws
     * NullPointerException, and every other name gives false. The two methods are independent:
     * "route" is true here, yet getNewNameForOldIcons("route") returns null.
     */
    public static boolean isItOldSystemIcons(String iconName) {
        switch (iconName) {
            case "userpoiset":
            case "arrowright":
            case "on":
            case "off":
            case "note":
            case "image":
            case "route":
            case "track":
            case "mixedstate":
            // rating0 through rating5 are six separate labels, so "rating6" gives false.
            case "rating0":
            case "rating1":
            case "rating2":
            case "rating3":
            case "rating4":
            case "rating5":
            case "defaultmaproute":
                return true;
            default:
                return false;
        }
    }
}
