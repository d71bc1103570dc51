package unnamed;

import com.obbeno.primeapp.xmlmodels.ContainerRsp;

/**
 * Outcome of a ContainerApi request as ContainerLoader takes it.
 */
public interface ContainerResponseCallback {
    void onResponse(ContainerRsp containerRsp);

    void onFailure(ContainerRsp containerRsp);
}
