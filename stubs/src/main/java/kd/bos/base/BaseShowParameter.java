// Stand-in for the host platform's parameters of a base-data form (kd.bos).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
