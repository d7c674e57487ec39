package com.beltenor.base.appcallbacks;

interface IgrsBaseIgrsQueryCallback {
	void processIgrsQuery(in IgrsBaseQuery iq);
}
