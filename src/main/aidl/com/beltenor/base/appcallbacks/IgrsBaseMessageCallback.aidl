package com.beltenor.base.appcallbacks;

interface IgrsBaseMessageCallback {
	void processMessage(in IgrsBaseMessage msg);
}
