package teldetix.net.teldetix.teldetix.net.teldetix.datatypes;

public class Operator extends Country {
  public int networkCode;
  public String operatorName;

  /**
   * mcc and countryName go to the base class, so Country fields still work on an Operator.
   */
  public Operator(int mcc, String countryName, int networkCode, String operatorName) {
    super(mcc, countryName);
    this.networkCode = networkCode;
    this.operatorName = operatorName;
  }

  @Override
  public String toString() {
    return operatorName + " (" + networkCode + ")";
  }

}
