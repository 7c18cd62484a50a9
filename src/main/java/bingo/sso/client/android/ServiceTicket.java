package bingo.sso.client.android;

/**
 * The service ticket (ex.service_ticket) a login hands out on request.
 */
public class ServiceTicket {

	protected String id;

	public ServiceTicket(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

}
