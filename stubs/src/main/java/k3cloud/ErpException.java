// Part of the K3Cloud ERP stand-in (k3cloud.K3CloudServer): an error the ERP answers a call with.
package k3cloud;

class ErpException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	ErpException(String message) {
		super(message);
	}
}
