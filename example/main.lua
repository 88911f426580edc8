-- A Corona app using plugin.vk.
local vk = require "plugin.vk"

local function show(event)
    for k, v in pairs(event) do
        print(k, v)
    end
end

vk.init("123456") -- init logs that permissions are required
vk.init("123456", {"wall", "photos"})
vk.login(function(event)
    show(event)
    if event.name == "login" and not event.isError then
        print(vk.isLoggedIn(), vk.getUserId())
        show(vk.getAccessToken())
        vk.request("users.get", {user_ids = "1"}, show)
        vk.request("wall.get", {count = "1"}, "unused", show)
        vk.showShareDialog{text = "Hello", link = "https://solar2d.com", linkTitle = "Solar2D",
            image = {filename = "image.png"}, listener = function(event)
                show(event)
                vk.processOpenURL()
                vk.logout()
                print(vk.isLoggedIn())
            end}
    end
end)
