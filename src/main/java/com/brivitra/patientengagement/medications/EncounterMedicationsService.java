package com.brivitra.patientengagement.medications;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;
import com.brivitra.patientengagement.medications.encounter.EncounterMedications;

/**
 * Contract for web requests to call Encounter Medication web methods.
 */
public interface EncounterMedicationsService {
    /**
     * Creates a new IWebService that when executed will get a list of encounter-specific medications.
     *
     * @return A new IWebService which will return a EncounterMedications object.
     */
    @WebRequest(
            myChartNamespace = MyChartNamespace.Namespace_2018,
            serviceCategory = WebServiceCategory.MyChartMobile,
            uriTemplate = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificMedications")
    IWebService<EncounterMedications> createEncounterSpecificMedicationsRequest(@Context EncounterContext encounterContext);
}
