/*
 * Holds one reading of pci, earfcn and signal with its timestamp, and orders readings by signal,
 * then pci.
 */
package teldetix.net.teldetix.teldetix.net.teldetix.datatypes;

public class CellSignal implements Comparable{
  public int pci,earfcn,signal;
  public long timestamp;

  public CellSignal(int pci, int earfcn, int signal, long timestamp) {
    this.pci = pci;
    this.earfcn = earfcn;
    this.signal = signal;
    this.timestamp = timestamp;
  }

  /** For Sorting **/
  public int compareCell(CellSignal source) {
    int tmp = source.pci;
    int signal = source.signal;
    if(tmp == this.pci && signal == this.signal){
      return 0;
    }
    // Equal signals are ordered by PCI
    if(signal == this.signal){
      return this.pci < tmp?-1:1;
    }
    // Sorts by signal in ascending order, so signal 10 against 20 returns -1. Earfcn and timestamp
    // are ignored, so readings that differ only there compare as 0.
    return this.signal < source.signal?-1:1;
  }

  @Override
  public int compareTo(Object source) {
    return this.compareCell((CellSignal)source);
  }

  @Override
  public String toString() {
    return "PCI:" + pci + "|EARFCN:"+earfcn+"|Signal:"+signal;
  }
}
