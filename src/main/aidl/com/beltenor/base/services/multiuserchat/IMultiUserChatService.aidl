package com.beltenor.base.services.multiuserchat;

interface IMultiUserChatService {
}
