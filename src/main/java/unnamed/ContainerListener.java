package unnamed;

import com.obbeno.primeapp.xmlmodels.ContainerRsp;

/**
 * Outcome of a ContainerApi request, on the thread that sent it.
 */
public interface ContainerListener {
    void onSuccess(ContainerRsp containerRsp);

    void onFailure(ContainerRsp containerRsp);
}
