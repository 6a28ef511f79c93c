/*
 * Read-only holder with no constructor or setters, so its fields are filled only by
 * deserialization, such as Gson parsing a ResponseWS; any field the reply omits stays null.
 */
package ar.edu.ixterio.semmobile.model;

/**
 * Datos personales que TodoPago pide, tal como los guardó el servidor.
 */
public class PersonalData {

    private String surname;

    private String name;

    private String street;

    private String city;

    private String postalCode;

    private String cellphoneNumber;

    private String email;

    private String stateCode;

    public String getSurname() {
        return surname;
    }

    public String getName() {
        return name;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCellphoneNumber() {
        return cellphoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getStateCode() {
        return stateCode;
    }
}
